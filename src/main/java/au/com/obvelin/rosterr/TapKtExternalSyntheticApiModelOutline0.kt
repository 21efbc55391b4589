/*
 * Static wrappers that build a notification channel and start a foreground service, so callers
 * reach these calls through plain functions.
 */
package au.com.obvelin.rosterr

import android.app.Notification
import android.app.NotificationChannel

// Calls to newer platform APIs, kept apart from their callers.
object TapKtExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun m(s: String, sequence: CharSequence, i: Int): NotificationChannel {
        return NotificationChannel(s, sequence, i)
    }

    @JvmStatic
    fun m() {
    }

    @JvmStatic
    fun m(service: TrackingService, i: Int, notification: Notification, i1: Int) {
        // The trailing int is the foreground service type, an overload that needs API 29.
        service.startForeground(i, notification, i1)
    }
}
