/*
 * Holds one process-wide ping value, starting at 0, for collectors.
 */
package au.com.obvelin.rosterr

import kotlinx.coroutines.flow.MutableStateFlow

/** Process-wide ping value shared as a state flow. */
object ChatBus {
    val ping = MutableStateFlow(0L)
}
