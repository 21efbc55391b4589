/*
 * Holds a start time in nanoseconds, a floats flag and pieces.
 */
package au.com.obvelin.rosterr

internal class Burst(val startNanos: Long, val floats: Boolean, val pieces: List<Piece>)
