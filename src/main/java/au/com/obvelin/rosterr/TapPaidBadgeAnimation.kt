/*
 * First of three staggered entrance animations: the badge starts at 150 ms, the title at 300 and
 * the details at 450.
 */
package au.com.obvelin.rosterr

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import kotlinx.coroutines.delay

/** Springs the badge in after 150 ms. */
internal suspend fun animateTapPaidBadge(badge: Animatable<Float, AnimationVector1D>) {
    // A damping ratio of 0.55 is well under 1, so the badge overshoots 1 before settling.
    delay(150); badge.animateTo(1f, spring(dampingRatio = 0.55f, stiffness = 260f))
}
