/*
 * The app's notification channels and the tap target that brings MainActivity forward, on a job
 * when one is named.
 */
package au.com.obvelin.rosterr

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

fun channels(context: Context) {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    listOf(
        NotificationChannel("rosterr_tracking", "Location sharing", NotificationManager.IMPORTANCE_LOW),
        NotificationChannel("rosterr_timer", "Job timer", NotificationManager.IMPORTANCE_LOW),
        NotificationChannel("rosterr_jobs", "Jobs", NotificationManager.IMPORTANCE_DEFAULT),
        NotificationChannel("rosterr_chats", "Chats", NotificationManager.IMPORTANCE_HIGH),
    ).forEach(manager::createNotificationChannel)
}

/** Each job gets its own request code, so its "job_id" extra is kept apart from the others. */
fun openApp(context: Context, jobId: String?): PendingIntent {
    val open = Intent(context, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .apply { if (!jobId.isNullOrBlank()) putExtra("job_id", jobId) }
    return PendingIntent.getActivity(context, jobId?.hashCode() ?: 0, open,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}
