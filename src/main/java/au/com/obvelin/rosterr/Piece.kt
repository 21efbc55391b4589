package au.com.obvelin.rosterr

import androidx.compose.ui.graphics.Color

// Immutable parameters of one animated piece.
private class Piece(
    val x0: Double, val y0: Double,
    val vx: Double, val vy: Double,
    val spin: Double, val flip: Double,
    val size: Double,
    val color: Color,
    val shape: Shape,
    val delay: Double,
    val wobble: Double,
)
