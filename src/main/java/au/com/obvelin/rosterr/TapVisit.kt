package au.com.obvelin.rosterr

/** A tap visit: its payment session, the amount in cents and whether it is a test. */
data class TapVisit(val session: String, val cents: Int, val test: Boolean)
