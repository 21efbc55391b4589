/*
 * Bundles the shapes, colours, counts, launch text and per-shape colours for one paid effect.
 */
package au.com.obvelin.rosterr

import androidx.compose.ui.graphics.Color

class PaidSpec(
    internal val shapes: List<Shape>,
    internal val colors: List<Color>,
    val count: Int,
    val launch: String,
    val puffs: Int,
    internal val shapeColors: Map<Shape, Color>,
)
