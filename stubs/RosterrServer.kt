/*
 * Stand-in for the Rosterr API server (https://service.example/rosterr/api/), which can't be had:
 * a small working replacement on okhttp's mockwebserver3. State lives in memory, seeded from
 * stubs/seed.json, and every answer is computed from the request. It listens on this machine's port
 * 443 with the certificate that the build writes to target/stub-server.p12; the JVM reaches it
 * through the hosts file and trust store that the build writes beside it (see pom.xml). The
 * telephone line behind hub_call_start.php is a plain stand-in: its socket dials, rings, answers,
 * echoes audio frames and ends on hang-up.
 */
package au.com.obvelin.rosterr.stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.abs
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.Buffer
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

class RosterrServer(seed: File = File("stubs/seed.json")) : Dispatcher(), AutoCloseable {
    private val data = JSONObject(seed.readText())
    private val server = MockWebServer()
    private val sessions = ConcurrentHashMap<String, JSONObject>()
    private val tickets = ConcurrentHashMap<String, String>()
    private val files = ConcurrentHashMap<String, ByteString>()
    private val image = ByteString.of(*File("src/main/res/drawable/app_icon.png").readBytes())
    private var next = 1

    /** Every request in arrival order, for tests that check what reached the server. */
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    init {
        val today = LocalDate.now(ZoneId.of("Australia/Melbourne"))
        for (job in list("jobs") + list("previous")) {
            job.put("service_date", when (job.optString("service_date")) {
                "today" -> today.toString(); "yesterday" -> today.minusDays(1).toString(); else -> job.optString("service_date")
            })
        }
    }

    fun start(): RosterrServer {
        val pass = "rosterr".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("target/stub-server.p12").inputStream().use { load(it, pass) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        server.useHttps(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }.socketFactory)
        server.dispatcher = this
        server.start(InetAddress.getLoopbackAddress(), 443)
        return this
    }

    override fun close() = server.close()

    private fun list(name: String, from: JSONObject = data): List<JSONObject> =
        from.optJSONArray(name)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()

    private fun reply(code: Int, body: JSONObject) = MockResponse.Builder().code(code)
        .addHeader("Content-Type", "application/json").body(body.toString()).build()

    private fun ok(vararg pairs: Pair<String, Any?>) = reply(200, JSONObject().put("ok", true).apply { pairs.forEach { put(it.first, it.second) } })

    private fun fail(code: Int, error: String, extra: JSONObject = JSONObject()) = reply(code, extra.put("ok", false).put("error", error))

    private fun bytes(type: String, body: ByteString) = MockResponse.Builder().addHeader("Content-Type", type).body(Buffer().write(body)).build()

    /** The JSON body, or a multipart form's fields with its one file. */
    private class Form(val fields: Map<String, String>, val file: ByteString?)

    private fun form(request: RecordedRequest): Form {
        val type = request.headers["Content-Type"].orEmpty()
        val body = request.body ?: ByteString.EMPTY
        if (!type.startsWith("multipart/")) {
            val json = if (body.size > 0) JSONObject(body.utf8()) else JSONObject()
            return Form(json.keys().asSequence().associateWith { json.get(it).toString() }, null)
        }
        val fields = mutableMapOf<String, String>()
        var file: ByteString? = null
        MultipartReader(Buffer().write(body), type.substringAfter("boundary=")).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                if ("filename=" in disposition) file = part.body.readByteString()
                else fields[disposition.substringAfter("name=\"").substringBefore('"')] = part.body.readUtf8()
            }
        }
        return Form(fields, file)
    }

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        requests += request
        runCatching { route(request.url.encodedPath.substringAfterLast('/'), request) }
            .getOrElse { fail(422, it.message ?: "Bad request.") }
    }

    private fun route(name: String, request: RecordedRequest): MockResponse {
        val query = request.url
        when (name) {
            "image.php", "leadership_photo.php" -> return bytes("image/png", image)
            "media.php" -> return files[query.queryParameter("id")]?.let { bytes("image/jpeg", it) } ?: fail(404, "Not found.")
            "preview.html" -> return MockResponse.Builder().addHeader("Content-Type", "text/html").body(
                "<html><head><meta property=\"og:title\" content=\"Garden ideas\"><meta property=\"og:description\" " +
                    "content=\"Plants for a shady yard\"><meta property=\"og:image\" content=\"/rosterr/api/image.php?name=garden\">" +
                    "</head><body>Garden ideas</body></html>").build()
            "hub_call_socket.php" -> {
                val ticket = request.headers["Authorization"].orEmpty().removePrefix("Bearer ")
                if (tickets.remove(ticket) == null) return fail(401, "Sign in required")
                return MockResponse.Builder().webSocketUpgrade(Line()).build()
            }
        }
        val fields = form(request).let { if (name == "login.php" || name == "set_initial_password.php") it.fields else emptyMap() }
        when (name) {
            "login.php" -> {
                val account = account(fields) ?: return fail(401, "Incorrect business ID, username or password.")
                if (account.optString("password").isEmpty()) return fail(403, "Set your password to continue.",
                    JSONObject().put("requires_password_setup", true).put("password_setup", JSONObject().put("username", account.optString("username"))))
                if (account.optString("password") != fields["password"]) return fail(401, "Incorrect business ID, username or password.")
                val token = UUID.randomUUID().toString()
                sessions[token] = account
                return ok("token" to token)
            }
            "set_initial_password.php" -> {
                val account = account(fields) ?: return fail(404, "Account not found.")
                if (account.optString("password").isNotEmpty()) return fail(409, "The password is already set.")
                if (fields["password"].orEmpty().length < 8) return fail(422, "Use at least eight characters.")
                account.put("password", fields["password"])
                return ok()
            }
        }
        val token = request.headers["Authorization"].orEmpty().removePrefix("Bearer ")
        val account = sessions[token] ?: return fail(401, "Sign in required")
        return signedIn(name, request, account, token)
    }

    private fun account(fields: Map<String, String>) = list("accounts").firstOrNull {
        it.optString("business_id").equals(fields["business_id"], ignoreCase = true) && it.optString("username") == fields["username"]
    }

    private fun signedIn(name: String, request: RecordedRequest, account: JSONObject, token: String): MockResponse {
        val user = account.optString("username")
        val mine = list("jobs").filter { it.optString("worker") == user && it.optString("status") != "rejected" }
        val form = form(request)
        val fields = form.fields
        fun job(key: String) = mine.firstOrNull { it.optString(key) == fields[key] }
        fun hasChat(key: String) = (chats(mine) + list("wifi")).any { it.optString("key") == key }
        val now = Instant.now().toString()
        return when (name) {
            "logout.php" -> { sessions.remove(token); ok() }
            "bootstrap.php" -> ok(
                "business" to data.getJSONObject("business"), "worker" to account.getJSONObject("worker"),
                "leadership" to data.getJSONObject("leadership"),
                "jobs" to JSONObject().put("offered", JSONArray(mine.filter { it.optString("status") == "offered" }))
                    .put("accepted", JSONArray(mine.filter { it.optString("status") != "offered" })),
            )
            "previous_jobs.php" -> ok("jobs" to JSONArray(list("previous").filter { it.optString("worker") == user }))
            "job_accept.php", "job_reject.php" -> {
                val job = job("assignment_id") ?: return fail(404, "Job not found.")
                if (job.optString("status") != "offered") return fail(409, "This offer is no longer open.")
                job.put("status", if (name == "job_accept.php") "accepted" else "rejected")
                ok()
            }
            "job_worker_status.php" -> {
                val job = job("job_id") ?: return fail(404, "Job not found.")
                when (fields["action"] to job.optString("status")) {
                    "start" to "accepted" -> job.put("status", "in_progress").put("started_at", now)
                    "finish" to "in_progress" -> job.put("status", "completed").put("finished_at", now)
                    "finish" to "accepted" -> return fail(409, "Job start required")
                    else -> return fail(409, "The job can't change from ${job.optString("status")}.")
                }
                ok()
            }
            "job_task_status.php" -> {
                val job = job("job_id") ?: return fail(404, "Job not found.")
                if (job.optString("status") !in listOf("in_progress", "completed")) return fail(409, "Job start required")
                val task = job.optJSONArray("task_items")?.optJSONObject(fields["task_index"]?.toIntOrNull() ?: -1)
                    ?: return fail(422, "No such task.")
                task.put("done", fields["action"] == "complete")
                ok()
            }
            "job_collect_cash.php" -> {
                val job = job("job_id") ?: return fail(404, "Job not found.")
                val amount = fields["amount"]?.toDoubleOrNull()?.takeIf { it > 0 } ?: return fail(422, "Enter a valid amount.")
                job.put("quantity_cash_collected", amount).put("paid", true)
                ok()
            }
            "job_media_upload.php" -> {
                val job = job("job_id") ?: return fail(404, "Job not found.")
                val kind = mapOf("before_photo" to "before_photos", "after_photo" to "after_photos", "materials_receipt" to "materials_receipts")[fields["media_type"]]
                    ?: return fail(422, "Unknown media type.")
                val id = save(form.file ?: return fail(422, "No file."))
                val media = job.optJSONObject("media") ?: JSONObject().also { job.put("media", it) }
                (media.optJSONArray(kind) ?: JSONArray().also { media.put(kind, it) })
                    .put(JSONObject().put("id", id).put("url", "/rosterr/api/media.php?id=$id").put("can_delete", true))
                ok("media_id" to id)
            }
            "job_media_delete.php" -> {
                for (media in mine.mapNotNull { it.optJSONObject("media") }) for (kind in media.keys()) {
                    val items = media.getJSONArray(kind)
                    for (i in 0 until items.length()) if (items.getJSONObject(i).optString("id") == fields["media_id"]) {
                        items.remove(i); return ok()
                    }
                }
                fail(404, "Image not found.")
            }
            "upload_selfie.php" -> {
                val id = save(form.file ?: return fail(422, "No file."))
                account.getJSONObject("worker").put("avatar_url", "/rosterr/api/media.php?id=$id")
                ok("avatar_url" to "/rosterr/api/media.php?id=$id")
            }
            "register_device.php" -> {
                if (fields["device_token"].isNullOrBlank()) return fail(422, "No device token.")
                account.put("device_token", fields["device_token"])
                ok()
            }
            "update_location.php" -> {
                val latitude = fields["latitude"]?.toDoubleOrNull()
                val longitude = fields["longitude"]?.toDoubleOrNull()
                if (latitude == null || longitude == null || abs(latitude) > 90 || abs(longitude) > 180) return fail(422, "Invalid location.")
                // A worker within about 200 m of an accepted job starts it.
                val arrived = mine.filter {
                    it.optString("status") == "accepted" && abs(it.optDouble("latitude") - latitude) < 0.002 && abs(it.optDouble("longitude") - longitude) < 0.002
                }
                arrived.forEach { it.put("status", "in_progress").put("started_at", now) }
                ok("job_transitions" to JSONArray(arrived.map { JSONObject().put("job_id", it.optString("job_id")).put("status", "in_progress") }))
            }
            "hub_chats.php" -> ok("wifi" to data.getJSONArray("wifi"), "chats" to JSONArray(chats(mine)), "line" to data.getJSONObject("line"))
            "hub_chat.php" -> {
                val key = request.url.queryParameter("key").orEmpty()
                if (!hasChat(key)) return fail(404, "Chat not found.")
                ok("messages" to messages(key))
            }
            "hub_chat_send.php" -> {
                val key = fields["key"].orEmpty()
                if (!hasChat(key)) return fail(404, "Chat not found.")
                if (fields["body"].isNullOrBlank() && form.file == null) return fail(422, "Write a message or add a photo.")
                val images = JSONArray().apply { form.file?.let { put("/rosterr/api/media.php?id=${save(it)}") } }
                messages(key).put(JSONObject().put("id", fields["request_key"]).put("direction", "outgoing").put("body", fields["body"].orEmpty())
                    .put("created_ms", System.currentTimeMillis()).put("state", "sent").put("who", account.getJSONObject("worker").optString("display_name"))
                    .put("images", images))
                ok()
            }
            "hub_call_start.php" -> {
                if (chats(mine).none { it.optString("key") == fields["key"] }) return fail(404, "Chat not found.")
                val ticket = UUID.randomUUID().toString()
                tickets[ticket] = fields["key"].orEmpty()
                ok("socket_url" to "wss://service.example/rosterr/api/hub_call_socket.php", "ticket" to ticket)
            }
            else -> fail(404, "Not found.")
        }
    }

    private fun save(file: ByteString): String = "p${next++}".also { files[it] = file }

    private fun messages(key: String): JSONArray {
        val all = data.getJSONObject("messages")
        return all.optJSONArray(key) ?: JSONArray().also { all.put(key, it) }
    }

    /** One chat per customer phone of the worker's jobs, keyed by its national digits. */
    private fun chats(mine: List<JSONObject>): List<JSONObject> {
        val today = LocalDate.now(ZoneId.of("Australia/Melbourne")).toString()
        return mine.groupBy { it.optString("customer_phone").filter(Char::isDigit).replace(Regex("^61(\\d{9})$"), "0$1") }.map { (key, jobs) ->
            val history = messages(key)
            JSONObject().put("key", key).put("name", jobs[0].optString("customer_name")).put("phone", jobs[0].optString("customer_phone"))
                .put("today", jobs.any { it.optString("service_date") == today })
                .put("jobs", JSONArray(jobs.map {
                    JSONObject().put("job_id", it.optString("job_id")).put("assignment_id", it.optString("assignment_id"))
                        .put("date", it.optString("service_date")).put("time", it.optString("time")).put("service", it.optString("service_type"))
                        .put("suburb", it.optString("suburb")).put("status", it.optString("status"))
                }))
                .put("last", history.optJSONObject(history.length() - 1))
        }
    }

    /** The telephone line: dials, rings and answers, echoes each audio frame, and ends on hang-up. */
    private class Line : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            for (event in listOf("dialing", "ringing", "answered")) webSocket.send(JSONObject().put("event", event).toString())
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) { webSocket.send(bytes) }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (JSONObject(text).optString("cmd") == "hangup") {
                webSocket.send(JSONObject().put("event", "ended").toString())
                webSocket.close(1000, "Call ended")
            }
        }
    }
}
