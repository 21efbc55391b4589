/*
 * Holds the signed-in worker's session state for Compose screens and drives the app's server
 * exchanges: sign-in and password setup, bootstrap refreshes, job actions, photo uploads, chats
 * and push registration. State fields are changed from viewModelScope coroutines. Heavier work
 * goes to top-level helpers such as loadPrevious or sendChatMessage, which receive this model and
 * write back through its internal setters. The session token is the shared key: it picks the
 * SessionStore folder, goes with each API call, and is checked again after awaits so results for a
 * replaced or cleared session are dropped. foreground starts the 30-second polling loop and
 * background stops it; the upload observer added in init is removed in onCleared.
 */
package au.com.obvelin.rosterr

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppModel(application: Application) : AndroidViewModel(application) {
    val context: Application get() = getApplication()
    val store = SessionStore(application)

    var token by mutableStateOf(store.token()); private set
    /**
     * Starts from the cached snapshot for the stored token, so screens can render before the first
     * refresh completes or while offline.
     */
    var payload by mutableStateOf<JSONObject?>(token?.let { store.snapshot(it) }); private set
    var busy by mutableStateOf(false); private set
    /**
     * True only when signed in with no cached snapshot, so the UI waits for refreshNow; a cached
     * snapshot shows immediately instead.
     */
    var loading by mutableStateOf(token != null && payload == null); private set
    var message by mutableStateOf(""); private set
    var notice by mutableStateOf<Pair<String, String>?>(null)
    var challenge by mutableStateOf<JSONObject?>(null); private set
    /**
     * Recomputed on foreground, recheckPermissions and signIn; action and registerPush do nothing
     * unless it is Gate.READY, and tracking runs only then.
     */
    var gate by mutableStateOf(permissions(application)); private set
    var tab by mutableStateOf(0)
    var selectedJob by mutableStateOf<String?>(null)
    var chat by mutableStateOf<String?>(null)
    var previous by mutableStateOf<List<Job>>(emptyList()); internal set
    var previousLoaded by mutableStateOf(false); internal set
    var previousLoading by mutableStateOf(false); internal set
    var previousError by mutableStateOf<String?>(null); internal set
    var pushSuffix by mutableStateOf<String?>(null); internal set
    /**
     * Only ever incremented, on foreground and pullRefresh, so readers can react to each change of
     * the count.
     */
    var heroRefresh by mutableIntStateOf(0)
    var offline by mutableStateOf(false); private set
    // Bumped whenever the queued uploads may have changed.
    var uploadVersion by mutableIntStateOf(0); private set

    var businessId by mutableStateOf("")
    var username by mutableStateOf("")
    var password by mutableStateOf("")

    /**
     * These getters fall back to an empty object or list when there is no payload, and re-parse
     * the payload on every read, so callers need no null checks.
     */
    val business: JSONObject get() = payload?.let { obj(it, "business") } ?: JSONObject()
    val worker: JSONObject get() = payload?.let { obj(it, "worker") } ?: JSONObject()
    val offered: List<Job>
        get() = payload?.let { obj(it, "jobs") }?.let { objects(it, "offered") }?.map(::Job) ?: emptyList()
    val accepted: List<Job>
        get() = payload?.let { obj(it, "jobs") }?.let { objects(it, "accepted") }?.map(::Job) ?: emptyList()

    /**
     * refreshJob is the polling loop started by foreground; refreshToken marks the token whose
     * refreshNow is in flight, so a second call for the same token returns at once.
     */
    private var refreshJob: kotlinx.coroutines.Job? = null
    private var refreshToken: String? = null
    /**
     * Milliseconds of the last previous-jobs load; 0 makes the next prefetchPrevious load at once.
     */
    internal var previousLoadedAt = 0L

    /**
     * Uses the same tag that clearSession cancels and that the queued-upload receipts belong to.
     */
    private val uploadWork: LiveData<List<WorkInfo>> = WorkManager.getInstance(application)
        .getWorkInfosByTagLiveData("rosterr_upload")
    /**
     * Any change in upload work bumps uploadVersion so queued lists recompose; if any listed work
     * has succeeded, the payload is refreshed to pick up the new media.
     */
    private val uploadObserver = Observer<List<WorkInfo>> { infos ->
        uploadVersion++
        if (infos.any { it.state == WorkInfo.State.SUCCEEDED }) refresh()
    }

    var chats by mutableStateOf<List<HubChat>>(emptyList()); internal set
    var chatsLoaded by mutableStateOf(false); internal set
    var chatsError by mutableStateOf<String?>(null); internal set
    var chatLine by mutableStateOf("+61491570156"); internal set
    var chatMessages by mutableStateOf<Map<String, List<HubMessage>>>(emptyMap()); internal set
    /**
     * Optimistic outgoing messages paired with their chat key, added by sendChat before the
     * network call.
     */
    var pendingSends by mutableStateOf<List<Pair<String, HubMessage>>>(emptyList()); internal set
    var callRequest by mutableStateOf<HubChat?>(null)

    /**
     * chatsLoading stops overlapping loadChats calls; chatLoading holds the keys whose messages
     * are being fetched, and a key already in the set is skipped.
     */
    internal var chatsLoading = false
    internal val chatLoading = mutableSetOf<String>()

    /**
     * observeForever has no lifecycle owner, which is why onCleared must remove the observer;
     * cached previous jobs and chats are restored before the first network refresh.
     */
    init {
        uploadWork.observeForever(uploadObserver)
        token?.let { restorePrevious(it); restoreChats(it) }
        retireSmsSync(application)
        if (token != null) refresh()
    }

    override fun onCleared() {
        uploadWork.removeObserver(uploadObserver)
        super.onCleared()
    }

    /**
     * Cancels any earlier loop before launching a new one, so repeated foreground calls never
     * stack pollers; every 30 seconds, while signed in, permissions are rechecked, the payload
     * refreshed and upload lists re-read.
     */
    fun foreground() {
        gate = permissions(context)
        heroRefresh++
        if (token != null) {
            syncTracking()
            refresh()
            registerPush()
        }
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            while (isActive) {
                delay(30_000)
                token?.let { recheckPermissions(); refresh(); uploadVersion++ }
            }
        }
    }

    fun background() {
        refreshJob?.cancel()
    }

    fun recheckPermissions() {
        gate = permissions(context)
        syncTracking()
    }

    /**
     * Runs the tracking service only while signed in with all permissions granted, and stops it
     * otherwise; an exception from starting it is discarded.
     */
    private fun syncTracking() {
        if (token != null && gate == Gate.READY) {
            runCatching { ContextCompat.startForegroundService(context, Intent(context, TrackingService::class.java)) }
        } else context.stopService(Intent(context, TrackingService::class.java))
    }

    /**
     * Clears the store before saving the new token so no data from an earlier account remains,
     * then awaits the first refresh before starting tracking and push. An ApiFailure flagged for
     * password setup sets challenge to its password_setup object, or to the whole failure payload,
     * instead of showing an error.
     */
    fun signIn() {
        if (busy) return
        viewModelScope.launch {
            busy = true; message = "Signing In"
            try {
                val data = Api.call("login.php", body = json(
                    "business_id" to businessId.trim(),
                    "username" to username.trim(),
                    "password" to password,
                ))
                val newToken = data.text("token")
                if (newToken.isBlank()) throw IllegalArgumentException("No session received.")
                store.clear(); store.save(newToken); token = newToken
                payload = null; password = ""; loading = true; challenge = null
                gate = permissions(context); refreshNow(newToken)
                syncTracking(); registerPush(); message = "Signed in"
            } catch (e: Exception) {
                val failure = e as? ApiFailure
                if (failure != null && (failure.payload.optBoolean("requires_password_setup") ||
                    failure.payload.optBoolean("password_setup_required"))) {
                    challenge = failure.payload.optJSONObject("password_setup") ?: failure.payload
                } else error("Sign In failed", e)
            } finally { busy = false; loading = false }
        }
    }

    /**
     * For example "abcd1234" entered twice passes, while seven characters or a mismatch only
     * raises a notice; on success busy is cleared before signIn, which returns at once while busy
     * is true.
     */
    fun setupPassword(new: String, confirm: String) {
        if (new != confirm || new.length < 8) {
            notice = "Set your password" to "Use at least eight characters and make sure both passwords match."
            return
        }
        viewModelScope.launch {
            busy = true
            try {
                Api.call("set_initial_password.php", body = json(
                    "business_id" to businessId.trim(),
                    "username" to username.trim(),
                    "password" to new,
                ))
                password = new; challenge = null; busy = false; signIn()
            } catch (e: Exception) { error("Password setup failed", e) } finally { busy = false }
        }
    }

    /**
     * Drives the pull indicator; if a refresh for this token is already running, refreshNow
     * returns at once and the indicator clears straight away.
     */
    fun pullRefresh() {
        val current = token ?: return
        heroRefresh++
        refreshing = true
        viewModelScope.launch {
            try { refreshNow(current) } finally { refreshing = false }
        }
    }
    var refreshing by mutableStateOf(false); private set

    fun refresh() {
        val current = token ?: return
        viewModelScope.launch { refreshNow(current) }
    }

    /**
     * The timestamp query parameter makes each URL unique. A response missing business, worker or
     * jobs counts as a failure. Results apply only if this token is still current both in memory
     * and in the store, and local timers are merged in before the payload is published. On failure
     * the app goes offline; 401 signs out, and other errors are shown only when there is no
     * payload left to display.
     */
    suspend fun refreshNow(auth: String) {
        if (refreshToken == auth) return
        refreshToken = auth
        try {
            val data = Api.call("bootstrap.php?full=1&_=${System.currentTimeMillis()}", auth)
            if (data.optJSONObject("business") == null || data.optJSONObject("worker") == null ||
                data.optJSONObject("jobs") == null) throw IllegalArgumentException("Incomplete server response.")
            if (token == auth && store.token() == auth) {
                restoreLocalLifecycle(data, auth); payload = data; store.saveSnapshot(auth, data); offline = false; loading = false
                prefetchPrevious()
                TrackingService.restoreTimers(context, auth, data); prefetchAssets(auth, data)
            }
        } catch (e: Exception) {
            if (token == auth) {
                offline = true; loading = false
                when {
                    e is ApiFailure && e.code == 401 -> {
                        clearSession(); notice = "Sign in required" to "Your session has expired. Sign in again."
                    }
                    payload == null -> error("Connection failed", e)
                }
            }
        } finally { if (refreshToken == auth) refreshToken = null }
    }

    private fun prefetchAssets(auth: String, data: JSONObject) {
        viewModelScope.launch { prefetchAssetImages(data, auth) }
    }

    fun loadPrevious() {
        val auth = token ?: return
        // Stops overlapping loads; the flag is cleared by loadPrevious(auth).
        if (previousLoading) return
        previousLoading = true
        viewModelScope.launch { loadPrevious(auth) }
    }

    /**
     * A missing or unparsable previous.json leaves the list empty and previousLoaded false, so the
     * next load starts from scratch.
     */
    private fun restorePrevious(auth: String) {
        val file = File(store.root(auth), "previous.json")
        val data = runCatching { JSONObject(file.readText()) }.getOrNull()
        if (data != null) {
            previous = objects(data, "jobs").map(::Job)
            previousLoaded = true
        }
    }

    /**
     * For example, loaded at 1,000,000 ms and checked at 1,500,000 ms gives 500,000, which is not
     * over the limit, so nothing is fetched.
     */
    private fun prefetchPrevious() {
        // 10 minutes
        if (System.currentTimeMillis() - previousLoadedAt > 600_000) loadPrevious()
    }

    /**
     * The token is captured before clearSession nulls it, so the server sign-out runs after local
     * state is already wiped. Without a token it only ends a pending password setup.
     */
    fun signOut() {
        challenge = null
        val auth = token ?: return
        clearSession()
        viewModelScope.launch { logoutQuietly(auth) }
    }

    /**
     * Stops tracking, cancels queued uploads and notifications, and resets every per-account
     * field, so a later sign-in starts from a blank state.
     */
    private fun clearSession() {
        context.stopService(Intent(context, TrackingService::class.java))
        WorkManager.getInstance(context).cancelAllWorkByTag("rosterr_upload")
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancelAll()
        retireSmsSync(context)
        store.clear(); Assets.clear(); token = null; payload = null; tab = 0; password = ""
        busy = false; loading = false; selectedJob = null; chat = null; chats = emptyList()
        chatsLoaded = false; chatsError = null; chatMessages = emptyMap(); pendingSends = emptyList(); callRequest = null
        previous = emptyList(); previousLoaded = false; previousError = null; previousLoadedAt = 0
    }

    /**
     * Ignored while another action runs or permissions are missing. onSuccess runs before
     * refreshNow, so local changes such as the timer file and lifecycle status are in place when
     * the refresh merges them. A 409 whose message is "Job start required" keeps that title; other
     * errors read "Update failed". Results for a session that changed during the call are dropped.
     */
    fun action(title: String, path: String, body: JSONObject, onSuccess: (() -> Unit)? = null) {
        val auth = token ?: return
        if (busy || gate != Gate.READY) return
        viewModelScope.launch {
            busy = true; message = title
            try {
                Api.call(path, auth, body)
                if (token != auth) return@launch
                onSuccess?.invoke(); refreshNow(auth)
                message = when (title) {
                    "Accepting job" -> "Job accepted"; "Rejecting job" -> "Job rejected"; else -> "Saved"
                }
            } catch (e: Exception) {
                if (token != auth) return@launch
                error(
                    if ((e as? ApiFailure)?.code == 409 &&
                        e.message == "Job start required") "Job start required" else "Update failed",
                    e,
                )
            } finally { if (token == auth) busy = false }
        }
    }

    /**
     * On success the accepted job becomes the selected one on the first tab.
     */
    fun accept(job: Job) = action("Accepting job", "job_accept.php", json("assignment_id" to job.assignment)) {
        selectedJob = job.assignment; tab = 0
    }

    /**
     * Chats are keyed by phoneKey of the customer phone, and tab 1 shows that chat.
     */
    fun openChat(job: Job) { chat = phoneKey(job.raw.text("customer_phone")); tab = 1 }

    fun jobForAssignment(id: String): Job? = accepted.firstOrNull { it.assignment == id }

    /**
     * Entries under "wifi" come before those under "chats"; the cached line number replaces
     * chatLine unless it is blank.
     */
    private fun restoreChats(auth: String) {
        val data = runCatching { JSONObject(File(store.root(auth), "chats.json").readText()) }.getOrNull() ?: return
        chats = (objects(data, "wifi") + objects(data, "chats")).map(JSONObject::hubChat)
        chatLine = obj(data, "line").text("number").ifBlank { chatLine }
    }

    fun loadChats() {
        val auth = token ?: return
        if (chatsLoading) return
        chatsLoading = true
        viewModelScope.launch { loadChats(auth) }
    }

    /**
     * A key still loading is skipped; loadChat(key, auth) is left to remove it from the set.
     */
    fun loadChat(key: String) {
        val auth = token ?: return
        if (!chatLoading.add(key)) return
        viewModelScope.launch { loadChat(key, auth) }
    }

    /**
     * The random id has its hyphens removed and the pending copy gets a "local-" id, so it shows
     * at once and sendChatMessage can match it to the server's reply.
     */
    fun sendChat(key: String, body: String, photo: Uri?) {
        val auth = token ?: return
        if (body.isBlank() && photo == null) return
        val request = UUID.randomUUID().toString().replace("-", "")
        val local = HubMessage("local-$request", true, body, System.currentTimeMillis(), "local", "", "you", "You", emptyList(), photo)
        pendingSends = pendingSends + (key to local)
        viewModelScope.launch { sendChatMessage(photo, auth, key, body, request, local) }
    }

    fun startCall(chat: HubChat) { callRequest = chat }

    /**
     * Reuses a known chat for the customer's phone key, or builds one from the job whose fourth
     * field is true only when the job date equals today.
     */
    fun callJob(job: Job) {
        val key = phoneKey(job.raw.text("customer_phone"))
        callRequest = chats.firstOrNull { it.key == key } ?: HubChat(
            key,
            job.name,
            job.raw.text("customer_phone"),
            job.date == today().toString(),
            emptyList(),
            null,
        )
    }

    fun reject(job: Job) = action("Rejecting job", "job_reject.php", json("assignment_id" to job.assignment))
    /**
     * After the server confirms the start, the start instant is saved in a per-job timer file
     * named from sha of the job id, so restoreLocalLifecycle can reapply it over later refreshes;
     * the timer then starts.
     */
    fun start(job: Job) = action("Starting job", "job_worker_status.php", json("job_id" to job.id, "action" to "start")) {
        val auth = token ?: return@action
        val started = Instant.now()
        File(store.root(auth), "timer-${sha(job.id)}.json").atomicWrite(
            json("started_at" to started.toString()).toString(),
        )
        applyLocalLifecycle(job, "in_progress", started.toString(), null)
        TrackingService.timer(context, job, started, business.text("name"))
    }
    /**
     * The start time comes from the job, or else from the existing timer file, and is written back
     * together with the finish time.
     */
    fun finish(job: Job) = action("Finishing job", "job_worker_status.php", json("job_id" to job.id, "action" to "finish")) {
        val auth = token ?: return@action
        val file = File(store.root(auth), "timer-${sha(job.id)}.json")
        val old = runCatching { JSONObject(file.readText()) }.getOrNull()
        val started = job.start?.toString() ?: old?.text("started_at")
        val finished = Instant.now().toString()
        file.atomicWrite(json("started_at" to started, "finished_at" to finished).toString())
        applyLocalLifecycle(job, "completed", started, finished)
        TrackingService.cancelTimer(context, job)
    }

    /**
     * Deep-copies the payload through its JSON text so a new object is published and the old one
     * stays unchanged, then persists the copy as the snapshot.
     */
    private fun applyLocalLifecycle(job: Job, status: String, start: String?, finish: String?) {
        val auth = token ?: return
        val current = payload ?: return
        val data = JSONObject(current.toString())
        objects(obj(data, "jobs"), "accepted").filter { it.text("job_id") == job.id }.forEach {
            it.put("status", status); it.put("started_at", start ?: JSONObject.NULL)
            it.put("finished_at", finish ?: JSONObject.NULL)
        }
        payload = data
        store.saveSnapshot(auth, data)
    }

    /**
     * Changes data in place before refreshNow publishes it. A timer file is deleted when the
     * server shows no start and its updated_at, read as melbourne local time, is newer than the
     * file: server 10:05 against a 10:00 file deletes it. Only accepted or in_progress jobs are
     * changed, a finish time wins over a start, and a start in the future is ignored.
     */
    private fun restoreLocalLifecycle(data: JSONObject, auth: String) {
        objects(obj(data, "jobs"), "accepted").forEach { job ->
            val file = File(store.root(auth), "timer-${sha(job.text("job_id"))}.json")
            val serverUpdated = runCatching {
                LocalDateTime.parse(job.text("updated_at"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                    .atZone(melbourne).toInstant().toEpochMilli()
            }.getOrNull()
            if (file.exists() && job.text("started_at").isBlank() &&
                serverUpdated != null && serverUpdated > file.lastModified()) {
                file.delete()
            }
            val stored = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return@forEach
            if (job.text("status") !in listOf("accepted", "in_progress")) return@forEach
            val started = stored.text("started_at").takeIf { start ->
                timestamp(start)?.let { !it.isAfter(Instant.now()) } == true
            }
            val finished = stored.text("finished_at").takeIf { timestamp(it) != null }
            if (finished != null) {
                job.put("status", "completed"); job.put("finished_at", finished)
            } else if (started != null) {
                job.put("status", "in_progress")
                if (job.text("started_at").isBlank()) job.put("started_at", started)
            }
        }
    }
    /**
     * Task changes are refused locally until canEditTasks allows the job's status, sparing a
     * server round trip.
     */
    fun task(job: Job, index: Int, action: String) {
        if (!canEditTasks(job.status)) {
            notice = "Job start required" to "Start the job before updating its tasks."
            return
        }
        action("Updating task", "job_task_status.php",
            json("job_id" to job.id, "task_index" to index, "action" to action))
    }
    /**
     * For example "12.50" sends 12.5, while "0", "-3" or "abc" only raise a notice.
     */
    fun cash(job: Job, value: String) {
        val amount = value.toDoubleOrNull()
        if (amount == null || amount <= 0) { notice = "Cash collection" to "Enter a valid amount."; return }
        action("Recording cash payment", "job_collect_cash.php", json("job_id" to job.id, "amount" to amount))
    }
    fun removePhoto(id: String, onSuccess: () -> Unit) =
        action("Deleting image", "job_media_delete.php", json("media_id" to id), onSuccess)

    /**
     * The photo is staged on the IO dispatcher. Job photos get a JSON receipt beside the staged
     * file, recording the job, kind, state and the first 24 characters of the account hash, and
     * are queued for WorkManager. Selfies upload directly, and the new avatar is copied into the
     * asset cache so it shows without another download.
     */
    fun upload(uri: Uri, job: Job? = null, kind: String = "selfie") {
        val auth = token ?: return
        viewModelScope.launch {
            try {
                val staged = withContext(Dispatchers.IO) { scalePhoto(uri, auth) }
                if (token != auth) { staged.delete(); return@launch }
                if (job != null) {
                    val receipt = json(
                        "job_id" to job.id, "media_type" to kind, "file" to staged.name,
                        "state" to "queued",
                        "account" to sha(auth).take(24),
                    )
                    File(staged.parentFile, "${staged.name}.json").atomicWrite(receipt.toString())
                    enqueuePhoto(context, staged, auth)
                    uploadVersion++
                    message = "Photo queued for upload"; return@launch
                }
                busy = true; message = "Uploading photo"
                val data = Api.upload("upload_selfie.php", auth, emptyMap(), staged)
                if (token == auth) {
                val avatar = data.text("avatar_url").ifBlank { obj(data, "worker").text("avatar_url") }
                val updated = payload?.let { JSONObject(it.toString()) }
                if (avatar.isNotBlank() && updated != null) {
                    obj(updated, "worker").put("avatar_url", avatar); payload = updated; store.saveSnapshot(auth, updated)
                    val cached = Assets.cached(context, auth, avatar).apply { parentFile?.mkdirs() }
                    staged.copyTo(cached, overwrite = true); Assets.seed(auth, avatar, staged)
                }
                refreshNow(auth)
                message = "Photo updated"
                }
                staged.delete(); busy = false
            } catch (e: Exception) {
                if (token != auth) return@launch
                busy = false; error("Photo upload failed", e)
            }
        }
    }

    /**
     * Returns the JSON receipts, not the photos; receipts that fail to parse are skipped, and an
     * absent uploads folder yields an empty list.
     */
    fun queued(job: Job, kind: String): List<File> {
        uploadVersion // re-read when the global upload work signals a change
        // Receipts in the active account's upload folder that match this job and kind.
        val auth = token ?: return emptyList()
        val dir = store.root(auth)
        return File(dir, "uploads").listFiles().orEmpty()
            .filter {
                it.name.endsWith(".json") && runCatching {
                    val receipt = JSONObject(it.readText())
                    receipt.text("job_id") == job.id &&
                        receipt.text("media_type") == kind
                }.getOrDefault(false)
            }
    }
    /**
     * Expects a receipt file; removing ".json" gives the staged photo it describes, which is
     * queued again.
     */
    fun retry(file: File) {
        val auth = token ?: return
        enqueuePhoto(context, File(file.parentFile, file.name.removeSuffix(".json")), auth)
        uploadVersion++; message = "Retrying upload"
    }

    /**
     * The Firebase token arrives asynchronously and is sent with the session token captured before
     * the request.
     */
    fun registerPush() {
        val auth = token ?: return
        if (gate != Gate.READY) return
        FirebaseMessaging.getInstance().token.addOnSuccessListener { pushToken ->
            viewModelScope.launch { registerPushDevice(auth, pushToken) }
        }
    }

    fun toast(text: String) { message = text }
    /**
     * Clears the progress message so only the notice is shown, falling back to a generic text when
     * the exception has no message.
     */
    private fun error(title: String, e: Exception) {
        message = ""; notice = title to (e.message ?: "Please try again.")
    }
}
