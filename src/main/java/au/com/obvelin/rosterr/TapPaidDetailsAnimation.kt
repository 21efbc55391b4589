/*
 * Last staggered entrance, starting 150 ms after the title.
 */
package au.com.obvelin.rosterr

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import kotlinx.coroutines.delay

/** Springs the details in after 450 ms. */
internal suspend fun animateTapPaidDetails(details: Animatable<Float, AnimationVector1D>) {
    // The lower stiffness of 220 with damping 0.85 makes this the slowest and least bouncy of the
    // three springs.
    delay(450); details.animateTo(1f, spring(dampingRatio = 0.85f, stiffness = 220f))
}
