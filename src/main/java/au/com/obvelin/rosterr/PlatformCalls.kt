/*
 * Static wrappers that build a notification channel and start a foreground service, so callers
 * reach these calls through plain functions.
 */
package au.com.obvelin.rosterr

import android.app.Notification
import android.app.NotificationChannel

// Calls to newer platform APIs, kept apart from their callers.
object PlatformCalls {
    @JvmStatic
    fun notificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    fun startForeground(service: TrackingService, id: Int, notification: Notification, type: Int) {
        // The trailing int is the foreground service type, an overload that needs API 29.
        service.startForeground(id, notification, type)
    }
}
