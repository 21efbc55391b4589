/*
 * Six gate states, from location services through notifications, ending in READY.
 */
package au.com.obvelin.rosterr

enum class Gate { LOCATION_SERVICES, LOCATION, PRECISE, BACKGROUND, NOTIFICATIONS, READY }
