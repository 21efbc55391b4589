/*
 * A foreground location service records filtered fixes into a JSON queue, persisted under the
 * session root and capped at 500 entries, and uploads them oldest first while a session token is
 * stored and permissions are ready. onStartCommand loads the queue, picks the request cadence and
 * starts a loop that flushes every 60 s and reapplies the stored snapshot, while onLocationChanged
 * enqueues a sample and then flushes. One Mutex serializes queue edits with uploads. When an
 * upload reports job transitions, a fresh snapshot is saved and the cadence and job timer
 * notifications are refreshed through the companion functions, which take any Context.
 */
package au.com.obvelin.rosterr

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray
import org.json.JSONObject

class TrackingService : Service(), LocationListener {
    private lateinit var store: SessionStore
    private lateinit var locations: LocationManager
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    /**
     * The periodic loop; non-null means a loop is already running for the current auth token.
     */
    private var retry: kotlinx.coroutines.Job? = null
    private var auth: String? = null
    /**
     * Pending samples, mutated only while holding mutex, except when replaced wholesale at start.
     */
    private var queue = JSONArray()
    /**
     * Fix time in epoch ms of the last accepted sample, used for the 15 s throttle.
     */
    private var lastSample = 0L
    private var requestedInterval = 0L
    /**
     * The parameters currently registered; -1f never equals 0f or 100f, so the first
     * updateLocationRequests call always registers.
     */
    private var requestedDistance = -1f

    override fun onCreate() {
        super.onCreate()
        store = SessionStore(this)
        locations = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        channels(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val token = store.token()
        if (token == null || permissions(this) != Gate.READY) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A repeated start for the same token with the loop running returns early, so the queue is
        // not re-read and no second loop is launched.
        if (auth == token && retry != null) return START_STICKY
        auth = token
        val notification = NotificationCompat.Builder(this, "rosterr_tracking")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Rosterr")
            .setContentText("Location sharing enabled for scheduling")
            .setContentIntent(openApp(this, null))
            .setOngoing(true)
            .setSilent(true)
            .build()
        // startForeground and the location requests can throw SecurityException; the service then
        // stops and is not restarted.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(800, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            } else startForeground(800, notification)
            // A missing or unparsable queue file yields an empty queue.
            queue = runCatching {
                JSONArray(File(store.root(token), "location-queue.json").readText())
            }.getOrDefault(JSONArray())
            updateLocationRequests(token)
            retry?.cancel()
            retry = scope.launch {
                // Each pass re-evaluates the cadence as well, so an accepted job whose service
                // date becomes today switches to fast sampling within a minute.
                while (isActive) {
                    flush()
                    store.snapshot(token)?.let {
                        updateLocationRequests(token)
                        restoreTimers(this@TrackingService, token, it)
                    }
                    delay(60_000)
                }
            }
            return START_STICKY
        } catch (_: SecurityException) {
            stopSelf()
            return START_NOT_STICKY
        }
    }

    override fun onLocationChanged(location: Location) {
        // auth is null before the first start and after onDestroy, so those fixes are ignored.
        val token = auth ?: return
        // A changed token or lost permission stops the service instead of recording under another
        // session.
        if (store.token() != token || permissions(this) != Gate.READY) {
            stopSelf()
            return
        }
        // Ignore fixes without accuracy, stale or future-dated fixes, and samples closer than 15 s apart
        if (!location.hasAccuracy() || location.accuracy < 0 || System.currentTimeMillis() - location.time > 300_000 || location.time > System.currentTimeMillis() + 60_000 || location.time - lastSample < 15_000) return
        // Example: with lastSample at 100000, a fix at 110000 is dropped and one at 116000 becomes
        // the new lastSample.
        lastSample = location.time
        scope.launch {
            mutex.withLock {
                // Rechecked inside the lock because the coroutine can run after the session
                // changed.
                if (store.token() == token) {
                    queue.put(json(
                        "sample_id" to UUID.randomUUID().toString(),
                        "latitude" to location.latitude,
                        "longitude" to location.longitude,
                        "accuracy_meters" to location.accuracy.toDouble(),
                        "recorded_at" to Instant.ofEpochMilli(location.time).toString(),
                        "tracking_state" to "on",
                    ))
                    // The 501st entry pushes out the oldest, keeping the most recent 500.
                    if (queue.length() > 500) queue.remove(0)
                    saveQueue(token)
                }
            }
            // Called after withLock returns because flush takes the same Mutex, which is not
            // reentrant.
            flush()
        }
    }

    private fun updateLocationRequests(token: String) {
        if (store.token() != token || permissions(this) != Gate.READY) return
        // A missing snapshot gives an empty list, so working is false; coordinates of exactly 0,0
        // do not count.
        val working = store.snapshot(token)?.obj("jobs")?.objects("accepted").orEmpty().any { job ->
            val status = job.text("status").lowercase()
            val date = job.text("service_date")
            val latitude = job.optDouble("latitude", Double.NaN)
            val longitude = job.optDouble("longitude", Double.NaN)
            (status == "in_progress" || (status in listOf("accepted", "assigned") && date == today().toString())) && latitude.isFinite() && longitude.isFinite() && !(latitude == 0.0 && longitude == 0.0)
        }
        // Working: every 15 s with no distance threshold; otherwise every 60 s and 100 m.
        val interval = if (working) 15_000L else 60_000L
        val distance = if (working) 0f else 100f
        if (interval == requestedInterval && distance == requestedDistance) return
        // Removing first keeps each provider registered once when the cadence changes.
        locations.removeUpdates(this)
        var registered = false
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach {
            if (locations.isProviderEnabled(it)) {
                locations.requestLocationUpdates(it, interval, distance, this, Looper.getMainLooper())
                registered = true
            }
        }
        // With every provider off nothing is kept, so a later pass registers once one is on.
        if (!registered) return
        requestedInterval = interval
        requestedDistance = distance
    }

    override fun onProviderDisabled(provider: String) {
        // A provider being switched off stops the service only if the permission gate also fails.
        if (permissions(this) != Gate.READY) stopSelf()
    }

    private fun saveQueue(token: String) {
        // Nothing is written once the session token has changed.
        if (store.token() == token) store.root(token).resolve("location-queue.json").atomicWrite(queue.toString())
    }

    // Uploads queued samples oldest first; a sample rejected with 422 is dropped
    private suspend fun flush() {
        mutex.withLock {
            // This return exits flush and releases the lock.
            val token = auth ?: return
            // The lock is held across network calls, so new fixes wait to enqueue until the upload
            // pass ends.
            while (queue.length() > 0 && store.token() == token && permissions(this) == Gate.READY) {
                var uploaded = false
                try {
                    // A copy is sent so the queued entry stays unchanged if the call fails.
                    val body = JSONObject(queue.getJSONObject(0).toString()).put("automatic_jobs", true)
                    val response = Api.call("update_location.php", token, body)
                    // Removed only after a successful call, so a failure leaves it at the head for
                    // the next flush.
                    queue.remove(0)
                    saveQueue(token)
                    uploaded = true
                    if (response.objects("job_transitions").isNotEmpty()) {
                        // The timestamp query makes each snapshot request URL distinct.
                        val snapshot = Api.call("bootstrap.php?full=1&_=${System.currentTimeMillis()}", token)
                        // A snapshot lacking worker or jobs is discarded, leaving the stored one
                        // in place.
                        if (snapshot.optJSONObject("worker") != null && snapshot.optJSONObject("jobs") != null) {
                            store.saveSnapshot(token, snapshot)
                            updateLocationRequests(token)
                            restoreTimers(this@TrackingService, token, snapshot)
                        }
                    }
                } catch (error: Exception) {
                    // A 422 on the snapshot request comes after the sample already left the queue.
                    if (error is ApiFailure && error.code == 422 && !uploaded) {
                        queue.remove(0)
                        saveQueue(token)
                    } else break
                }
            }
        }
    }

    override fun onDestroy() {
        locations.removeUpdates(this)
        // Cancelling the loop and scope also stops any pending enqueue or flush coroutines.
        retry?.cancel()
        scope.cancel()
        auth = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): Nothing? = null

    companion object {
        fun timer(context: Context, job: Job, start: Instant, business: String) {
            if (permissions(context) != Gate.READY) return
            channels(context)
            // finish is start plus the job's duration in minutes, converted to seconds.
            val finish = start.plusSeconds(durationMinutes(job.duration) * 60L)
            val views = RemoteViews(context.packageName, R.layout.job_timer).apply {
                setTextViewText(R.id.timer_business, business)
                setTextViewText(R.id.timer_title, job.name)
                setTextViewText(R.id.timer_detail, "${job.service} · ${job.duration}")
                // Shows the finish time as a lowercase 12-hour time such as 3:45pm, in the zone
                // held by melbourne.
                setTextViewText(R.id.timer_finish, "Estimated finish ${finish.atZone(melbourne).format(DateTimeFormatter.ofPattern("h:mma")).lowercase()}")
                val now = Instant.now()
                if (finish > now) {
                    // The chronometer base is on the elapsedRealtime clock, so the wall-clock gap
                    // is added: a finish 20 minutes away gives a base of elapsedRealtime plus
                    // 1,200,000 ms, counting down.
                    setChronometer(
                        R.id.timer_countdown,
                        SystemClock.elapsedRealtime() + (finish.toEpochMilli() - System.currentTimeMillis()),
                        null,
                        true,
                    )
                    setChronometerCountDown(R.id.timer_countdown, true)
                } else {
                    // Past finish, the chronometer is stopped and replaced by fixed text.
                    setChronometer(R.id.timer_countdown, SystemClock.elapsedRealtime(), null, false)
                    setTextViewText(R.id.timer_countdown, "Over scheduled time")
                }
                val remaining = Duration.between(now, finish).seconds.coerceAtLeast(0)
                // At least 1 second, so a zero-length job does not divide by zero.
                val scheduled = Duration.between(start, finish).seconds.coerceAtLeast(1)
                // Example: 3600 s scheduled with 900 s left gives 2700 * 100 / 3600 = 75 percent.
                setProgressBar(R.id.timer_progress, 100, ((scheduled - remaining) * 100 / scheduled).toInt().coerceIn(0, 100), false)
                // getIdentifier returns 0 when no drawable has that name, which selects the
                // general image.
                val image = context.resources.getIdentifier(job.industryImage, "drawable", context.packageName)
                setImageViewResource(R.id.timer_icon, if (image != 0) image else R.drawable.service_image_general)
            }
            val notification = NotificationCompat.Builder(context, "rosterr_timer")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(job.name)
                .setContentText("Working · ${job.service}")
                .setCustomContentView(views)
                .setCustomBigContentView(views)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setContentIntent(openApp(context, job.id))
                .build()
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(10_000 + (job.id.hashCode() and 0x0FFF_FFFF), notification)
        }

        fun restoreTimers(context: Context, token: String, payload: JSONObject) {
            // A fresh SessionStore is built because this can run from any Context, not only the
            // service.
            val store = SessionStore(context)
            if (store.token() != token || permissions(context) != Gate.READY) return
            val jobs = payload.obj("jobs").objects("accepted").map(::Job)
            jobs.forEach { job ->
                if (job.status == "in_progress") {
                    val storedTimer = runCatching {
                        JSONObject(store.root(token).resolve("timer-${sha(job.id)}.json").readText())
                    }.getOrNull()
                    // A stored timer with a non-blank finished_at means the job was finished
                    // locally, so its notification is removed.
                    if (!storedTimer?.text("finished_at").isNullOrBlank()) {
                        cancelTimer(context, job)
                        return@forEach
                    }
                    // The job's own start wins; the stored started_at is the fallback, and a
                    // missing or future start shows nothing.
                    val start = job.start
                        ?: storedTimer?.text("started_at")?.timestamp()
                    if (start != null && start <= Instant.now()) timer(context, job, start, payload.obj("business").text("name"))
                } else if (job.status == "completed") cancelTimer(context, job)
            }
        }

        fun cancelTimer(context: Context, job: Job) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .cancel(10_000 + (job.id.hashCode() and 0x0FFF_FFFF))
        }
    }
}
