/*
 * Second staggered entrance, starting 150 ms after the badge.
 */
package au.com.obvelin.rosterr

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import kotlinx.coroutines.delay

/** Springs the title in after 300 ms. */
internal suspend fun animateTapPaidTitle(title: Animatable<Float, AnimationVector1D>) {
    // Damping 0.8 still overshoots, but less than the badge; animateTo suspends until the spring
    // finishes or is cancelled.
    delay(300); title.animateTo(1f, spring(dampingRatio = 0.8f, stiffness = 260f))
}
