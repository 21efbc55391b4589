/*
 * Wraps a lifecycle owner and its observer as a DisposableEffect result, so that disposal removes
 * the observer from the owner's lifecycle.
 */
package au.com.obvelin.rosterr

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() { owner.lifecycle.removeObserver(observer) }
}
