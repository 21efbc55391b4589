/*
 * Hides a visible flag after 3.5 seconds, unless the model is already busy.
 */
package au.com.obvelin.rosterr

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun hideAfterDelay(model: AppModel, visible: MutableState<Boolean>) {
    if (!model.busy) { delay(3500); visible.value = false }
}
