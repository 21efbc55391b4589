/*
 * When a broadcast arrives, starts the tracking foreground service, but only if a session token
 * exists and the permission gate reports READY.
 */
package au.com.obvelin.rosterr

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val store = SessionStore(context)
        if (store.token() == null || permissions(context) != Gate.READY) return
        // Any failure to start the service is swallowed.
        runCatching { ContextCompat.startForegroundService(context, Intent(context, TrackingService::class.java)) }
    }
}
