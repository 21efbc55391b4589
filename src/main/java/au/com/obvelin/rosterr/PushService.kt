/*
 * Handles FCM token rotation and incoming pushes, and acts only while a session token exists. A
 * new token queues PushRegistrationWorker. A push carrying "screen=chat" and a non-blank "chat"
 * value updates ChatBus and may post a conversation notification, then stops. Any other push may
 * post a job notification, then always queues a snapshot refresh.
 */
package au.com.obvelin.rosterr

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Receives FCM lifecycle events and turns authorised server pushes into a small, local status notification. */
class PushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        if (SessionStore(this).token() != null) {
            // REPLACE drops any pending registration, so after quick rotations only the latest
            // request runs. It waits for a connected network.
            WorkManager.getInstance(this).enqueueUniqueWork(
                "rosterr_device_registration",
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<PushRegistrationWorker>()
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build(),
                    )
                    .build(),
            )
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val store = SessionStore(this)
        if (store.token() == null) return
        channels(this)
        // The title is taken from the notification payload, then the data "title" key, then
        // "Rosterr".
        val title = message.notification?.title ?: message.data["title"] ?: "Rosterr"
        // The body falls back through the notification body, data "body", data "message", then a
        // generic text.
        val body = message.notification?.body ?: message.data["body"] ?: message.data["message"] ?: "Your jobs or schedule have changed."
        val jobId = message.data["job_id"]
        // Chat pushes carry `screen=chat` and a `chat` token. They have their
        // own channel and a tap target that opens the conversation directly.
        val chatToken = message.data["chat"]
            ?.takeIf { message.data["screen"] == "chat" && it.isNotBlank() }
        if (chatToken != null) {
            // The ping is updated before the notifications-enabled check, so listeners see new
            // chat activity even when nothing is shown.
            ChatBus.ping.value = System.currentTimeMillis()
            if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) return
            val open = Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("chat", chatToken)
            // The request code chatToken.hashCode() gives each conversation its own PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes its "chat" extra for a repeat push.
            val pendingIntent = PendingIntent.getActivity(
                this,
                chatToken.hashCode(),
                open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val notification = NotificationCompat.Builder(this, "rosterr_chats")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .build()
            // notify can throw SecurityException when notification permission
            // is missing; ignore it. The "chat" tag keeps chat ids apart from
            // job notification ids.
            runCatching {
                // Reusing the same tag and id replaces the earlier notification for the same
                // conversation instead of stacking a new one.
                NotificationManagerCompat.from(this).notify("chat", chatToken.hashCode(), notification)
            }
            // Chat pushes return here, so they never queue the snapshot refresh below.
            return
        }

        // Only show a notification while notification permission is granted.
        if (permissions(this) == Gate.READY) {
            // The notification id is the hash of messageId. Without one, it is the current
            // milliseconds truncated to Int, so each such push gets its own notification.
            val notification = NotificationCompat.Builder(this, "rosterr_jobs")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(openApp(this, jobId))
                .setAutoCancel(true)
                .build()
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                .notify(message.messageId?.hashCode() ?: System.currentTimeMillis().toInt(), notification)
        }
        // Refresh the local snapshot after every non-chat push.
        WorkManager.getInstance(this).enqueueUniqueWork(
            "rosterr_push_refresh",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<SnapshotRefreshWorker>().build(),
        )
    }
}
