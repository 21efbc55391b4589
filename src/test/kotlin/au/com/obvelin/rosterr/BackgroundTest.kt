package au.com.obvelin.rosterr

import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.lifecycle.viewModelScope
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Push, location tracking, job timers and boot, in one signed-in session (see JobsTest on why one activity). */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest : ServerTest() {
    private val app = RuntimeEnvironment.getApplication()

    private fun fix(latitude: Double, longitude: Double, time: Long) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude; this.longitude = longitude; accuracy = 8f; this.time = time
    }

    @Test
    fun backgroundJobsRunThroughTheServer() {
        val model = Screen.signedIn()
        val token = model.token!!

        // Signed in with every permission, the app and the boot receiver start tracking.
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // Started with both providers off, tracking asks for fixes once they are on. A fix at an accepted
        // job reaches update_location.php; its transition refreshes the snapshot and starts the timer.
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        providers.forEach { locations.setProviderEnabled(it, false) }
        val tracking = Robolectric.buildService(TrackingService::class.java).create().startCommand(0, 1).get()
        providers.forEach { locations.setProviderEnabled(it, true) }
        val now = System.currentTimeMillis()
        tracking.onLocationChanged(fix(-37.7701, 144.9612, now))
        Screen.until("the moved job") {
            calls("update_location.php") == 1 && model.store.snapshot(token).toString().contains("\"in_progress\"") && Screen.notifications("rosterr_timer").size == 1
        }
        Screen.until("the location requests") { tracking in locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER) }
        // A sample the server refuses with 422 is dropped from the queue.
        tracking.onLocationChanged(fix(95.0, 144.9612, now + 30_000))
        Screen.until("the dropped sample") { calls("update_location.php") == 2 && File(model.store.root(token), "location-queue.json").readText() == "[]" }
        TrackingService.cancelTimer(app, Job(model.store.snapshot(token)!!.getJSONObject("jobs").getJSONArray("accepted").getJSONObject(0)))
        assertEquals(0, Screen.notifications("rosterr_timer").size)

        // A new push token queues the registration; the device token's suffix is kept and registered.
        val push = Robolectric.buildService(PushService::class.java).create().get()
        push.onNewToken("push-token-0123456789")
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("rosterr_device_registration").get().size)
        model.viewModelScope.launch { model.registerPushDevice(token, "push-token-0123456789") }
        Screen.until("the registered device") { calls("register_device.php") == 1 }
        assertEquals("0123456789", model.pushSuffix)

        // A job push posts a notification that opens the job, and refreshes the snapshot.
        val bootstraps = calls("bootstrap.php")
        push.onMessageReceived(RemoteMessage.Builder("rosterr").setMessageId("m1").setData(mapOf("job_id" to "501", "title" to "New offer")).build())
        val job = Screen.notifications("rosterr_jobs").single()
        assertEquals("501", shadowOf(job.contentIntent).savedIntent.getStringExtra("job_id"))
        Screen.until("the refreshed snapshot") {
            WorkManager.getInstance(app).getWorkInfosForUniqueWork("rosterr_push_refresh").get().single().state == WorkInfo.State.SUCCEEDED
        }
        assertTrue(calls("bootstrap.php") > bootstraps)

        // A chat push bumps ChatBus and posts a notification that opens the thread.
        val ping = ChatBus.ping.value
        push.onMessageReceived(RemoteMessage.Builder("rosterr").setData(mapOf("screen" to "chat", "chat" to "0491570156", "body" to "Hello")).build())
        assertTrue(ChatBus.ping.value != ping)
        val chat = Screen.notifications("rosterr_chats").single()
        assertEquals("0491570156", shadowOf(chat.contentIntent).savedIntent.getStringExtra("chat"))
    }
}
