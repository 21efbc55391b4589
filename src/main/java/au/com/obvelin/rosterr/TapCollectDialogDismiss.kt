/*
 * Wraps the back action as a function object that captures the dismiss callback, the saving,
 * opening and waiving flags, the pending record, the store, job, worker id and visit state, and
 * passes them unchanged to tapCollectDialogBack on every invoke.
 */
package au.com.obvelin.rosterr

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Reference to the collect dialog's back action, with the state it needs.
 */
internal class TapCollectDialogDismiss(
    private val onDismiss: () -> Unit,
    private val saving: MutableState<Boolean>,
    private val opening: MutableState<Boolean>,
    private val waiving: MutableState<Boolean>,
    private val pending: MutableState<JSONObject?>,
    private val store: TapStore,
    private val job: Job,
    private val workerId: String,
    private val visit: MutableState<TapVisit?>,
) : () -> Unit {
    override fun invoke() = tapCollectDialogBack(onDismiss,
        saving, opening, waiving, pending, store, job, workerId, visit)
}
