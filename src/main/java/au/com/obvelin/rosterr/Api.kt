/*
 * Sends requests to the Rosterr service through one shared OkHttp client and returns each reply as
 * a JSONObject. The call, upload and uploadFile methods all resolve their path and build the
 * request through builder. They then run it on the IO dispatcher and parse the body as JSON. Each
 * throws ApiFailure when the HTTP status is unsuccessful or the JSON lacks a true "ok" flag.
 */
package au.com.obvelin.rosterr

import java.io.File
import java.net.URI
import java.net.URISyntaxException
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

object Api {
  /**
   * The trailing slash lets resolve append a relative path directly, so "login.php" becomes BASE
   * followed by "login.php".
   */
  const val BASE = "https://service.example/rosterr/api/"

  /**
   * One client is shared by every request, with a 20-second connect timeout and a 40-second read
   * timeout.
   */
  val client = OkHttpClient.Builder()
    .connectTimeout(Duration.ofSeconds(20))
    .readTimeout(Duration.ofSeconds(40))
    .build()

  /**
   * A full https URL is kept as is, a path starting with "/" gets the host prefixed, and anything
   * else is appended to BASE.
   */
  fun resolve(source: String): String = when {
    source.startsWith("https://") -> source
    source.startsWith("/") -> "https://service.example$source"
    else -> BASE + source
  }

  /** Bearer auth is sent only to the API host under /rosterr/api/; other URLs stay anonymous. */
  @Throws(URISyntaxException::class)
  fun builder(source: String, token: String?): Request.Builder {
    val url = resolve(source)
    val request = Request.Builder()
      .url(url)
      .header("User-Agent", "Rosterr/${BuildConfig.VERSION_NAME} Android")
      .header("Accept", "application/json")
    // The host and path check runs on the resolved URL, so a relative path counts as the API host
    // once resolve has expanded it.
    val uri = URI(url)
    if (token != null && uri.host == "service.example" && uri.path.startsWith("/rosterr/api/")) {
      request.header("Authorization", "Bearer $token")
    }
    return request
  }

  /**
   * Call an API endpoint. [post] defaults to true iff [body] is non-null; a POST without a body sends "{}".
   * Bearer auth applies to the API host only.
   */
  suspend fun call(path: String, token: String? = null, body: JSONObject? = null, post: Boolean = body != null): JSONObject = withContext(Dispatchers.IO) {
    // Only JSON calls ask for no caching; the upload methods do not set this header.
    val request = builder(path, token).header("Cache-Control", "no-cache, no-store")
    // Without post() the builder stays a GET, so passing post = true with no body sends the
    // literal "{}".
    if (post) request.post((body?.toString() ?: "{}").toRequestBody("application/json".toMediaType()))
    // execute() blocks the thread, which is why the work runs under Dispatchers.IO, and use()
    // closes the response on every path.
    client.newCall(request.build()).execute().use { response ->
      val json = runCatching { JSONObject(response.body?.string() ?: "{}") }
        .getOrElse { throw ApiFailure(response.code, "The server returned an unreadable response.") }
      // A 200 reply with "ok": false still fails; the message comes from "error", then "message",
      // then a fixed sentence.
      if (!response.isSuccessful || !json.optBoolean("ok", false)) {
        throw ApiFailure(response.code, json.text("error").ifBlank { json.text("message", "Unable to connect to Rosterr.") }, json)
      }
      json
    }
  }

  /** Multipart upload: [fields] as form fields plus [file] as the "upload" part (or "selfie" for upload_selfie.php). Returns the server's JSON. */
  suspend fun upload(path: String, token: String?, fields: Map<String, String>, file: File): JSONObject = withContext(Dispatchers.IO) {
    val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
    fields.forEach { (k, v) -> multipart.addFormDataPart(k, v) }
    // The selfie endpoint expects its file under a different part name.
    val part = if (path == "upload_selfie.php") "selfie" else "upload"
    // The whole file is read into memory and always sent as image.jpg with type image/jpeg,
    // whatever its contents.
    multipart.addFormDataPart(part, "image.jpg", file.readBytes().toRequestBody("image/jpeg".toMediaType()))
    client.newCall(builder(path, token).post(multipart.build()).build()).execute().use { response ->
      val json = runCatching { JSONObject(response.body?.string() ?: "{}") }
        .getOrElse { throw ApiFailure(response.code, "Upload failed.") }
      if (!response.isSuccessful || !json.optBoolean("ok", false)) {
        throw ApiFailure(response.code, json.text("error", "Upload failed."), json)
      }
      json
    }
  }

  /** Multipart upload of [file] (content-type [mime]) under [field] with extra [fields]; returns the server's JSON. */
  suspend fun uploadFile(path: String, token: String?, fields: Map<String, String>, file: File, mime: String, field: String = "upload"): JSONObject = withContext(Dispatchers.IO) {
    // Parameters after ';' are dropped, so "text/plain; charset=utf-8" becomes text/plain, and an
    // unparseable type falls back to application/octet-stream.
    val type = runCatching { mime.substringBefore(';').toMediaType() }.getOrElse { "application/octet-stream".toMediaType() }
    val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
    fields.forEach { (k, v) -> multipart.addFormDataPart(k, v) }
    // The file is sent from disk under its own name rather than read into memory first.
    multipart.addFormDataPart(field, file.name, file.asRequestBody(type))
    client.newCall(builder(path, token).post(multipart.build()).build()).execute().use { response ->
      val json = runCatching { JSONObject(response.body?.string() ?: "{}") }
        .getOrElse { throw ApiFailure(response.code, "Upload failed.") }
      if (!response.isSuccessful || !json.optBoolean("ok", false)) {
        throw ApiFailure(response.code, json.text("error", "Upload failed."), json)
      }
      json
    }
  }
}
