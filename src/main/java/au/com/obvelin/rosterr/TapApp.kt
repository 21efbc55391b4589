/*
 * Launches one fixed external package through the package manager's launch intent: installed only
 * checks that such an intent exists, and open starts it, reporting a missing intent,
 * ActivityNotFoundException or SecurityException as false instead of throwing.
 */
package au.com.obvelin.rosterr

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent

/**
 * Finds and launches the external tap payment app by its package name.
 */
object TapApp {
    const val PACKAGE = "eu.softpos.softposwrapper.wlanz"

    private fun launcher(context: Context) =
        context.packageManager.getLaunchIntentForPackage(PACKAGE)

    /** True when the payment app can be launched on this phone. */
    fun installed(context: Context): Boolean = launcher(context) != null

    /** Launches the payment app; false when it is missing or cannot be started. */
    fun open(context: Context): Boolean {
        val intent = launcher(context) ?: return false
        return try {
            // NEW_TASK lets this start the app from a context that is not an Activity.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (e: ActivityNotFoundException) {
            false
        } catch (e: SecurityException) {
            false
        }
    }
}
