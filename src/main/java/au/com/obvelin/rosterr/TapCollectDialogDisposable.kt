/*
 * Lets a DisposableEffect detach its lifecycle observer from the owner when the effect leaves
 * composition or restarts, so no events reach a stale observer.
 */
package au.com.obvelin.rosterr

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Removes the dialog's lifecycle observer when the effect is disposed.
 */
class TapCollectDialogDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}
