/*
 * Works out which location or notification prerequisite is still missing, registers this device
 * with the server under the current session, and schedules or cancels WorkManager jobs.
 * permissions reads live system state and passes it to requiredGate, which picks a single blocking
 * step. The other helpers queue photo uploads and stop chat sync work.
 */
package au.com.obvelin.rosterr

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Returns the first missing requirement in a fixed order, so only one step is reported at a time:
 * services being off outranks everything else, and coarse-only access gives PRECISE.
 */
fun requiredGate(
    services: Boolean,
    fine: Boolean,
    coarse: Boolean,
    background: Boolean,
    notifications: Boolean
): Gate = when {
    !services -> Gate.LOCATION_SERVICES
    !fine && !coarse -> Gate.LOCATION
    !fine -> Gate.PRECISE
    !background -> Gate.BACKGROUND
    !notifications -> Gate.NOTIFICATIONS
    else -> Gate.READY
}

fun permissions(context: Context): Gate {
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // If the location query throws, services are treated as off.
    val services = runCatching {
        // Before API 28, either the GPS or the network provider being on counts as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) manager.isLocationEnabled
        else manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }.getOrDefault(false)
    fun granted(value: String) = ContextCompat.checkSelfPermission(context, value) == PackageManager.PERMISSION_GRANTED
    // Notifications must be allowed by the app-level switch and, from API 33, by the runtime
    // permission.
    val notifications = NotificationManagerCompat.from(context).areNotificationsEnabled() &&
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || granted(Manifest.permission.POST_NOTIFICATIONS))
    return requiredGate(
        services,
        granted(Manifest.permission.ACCESS_FINE_LOCATION),
        granted(Manifest.permission.ACCESS_COARSE_LOCATION),
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
        notifications
    )
}

suspend fun registerDevice(context: Context, token: String, device: String) {
    // Registration is skipped when the token no longer matches the stored session.
    if (SessionStore(context).token() != token) return
    Api.call("register_device.php", token, json(
        "device_token" to device,
        "platform" to "android",
        "bundle_id" to BuildConfig.APPLICATION_ID,
        "app_version" to BuildConfig.VERSION_NAME,
        "device_name" to "${Build.MANUFACTURER} ${Build.MODEL}",
        "installation_id" to SessionStore(context).installation()
    ))
}

fun enqueuePhoto(context: Context, file: File, token: String) {
    // The work needs a network connection, retries with exponential backoff starting at 30
    // seconds, and carries the file path plus the first 24 characters of sha(token) in place of
    // the token.
    val request = OneTimeWorkRequestBuilder<PhotoUploadWorker>()
        .setInputData(workDataOf("file" to file.absolutePath, "account" to sha(token).take(24)))
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        .addTag("rosterr_upload")
        .build()
    // Naming the work after the file, with REPLACE, lets a repeat enqueue of the same file
    // supersede its pending request.
    WorkManager.getInstance(context).enqueueUniqueWork("photo-${file.name}", ExistingWorkPolicy.REPLACE, request)
}

fun retireSmsSync(context: Context) {
    WorkManager.getInstance(context).run {
        // Cancels the four named chat sync jobs as well as any work tagged rosterr_chat_sync.
        listOf("chat-sync", "chat-sync-now", "personal-chat-sync", "personal-chat-sync-now").forEach { cancelUniqueWork(it) }
        cancelAllWorkByTag("rosterr_chat_sync")
    }
    // Also drops the personal archive flag from the chats_read preferences.
    context.getSharedPreferences("chats_read", Context.MODE_PRIVATE).edit().remove("personal_archive_allowed").apply()
}
