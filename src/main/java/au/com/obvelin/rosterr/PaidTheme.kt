package au.com.obvelin.rosterr

/** A service palette for the paid effect, one per kind of service. */
enum class PaidTheme { MOWING, CLEANUP, PRUNING, GUTTER, PRESSURE, WATER, CLEANING, PLASTER, LIGHTING, REMOVAL, HANDYMAN, GARDEN }
