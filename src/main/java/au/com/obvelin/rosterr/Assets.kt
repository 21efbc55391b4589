/*
 * The on-disk image cache. Each source is kept in the signed-in account's folder under the SHA-256
 * of its URL, so RemoteImage can read it offline; file downloads it when missing, and a daily
 * source (the leadership photos) again once the copy is from an earlier day.
 */
package au.com.obvelin.rosterr

import android.content.Context
import java.io.File
import java.time.Instant

object Assets {
    /** Sources already fetched or seeded in this session, so they are not fetched twice. */
    private val fresh = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    fun cached(context: Context, auth: String, source: String): File =
        File(SessionStore(context).root(auth), "assets/${sha(source)}")

    fun file(context: Context, auth: String, source: String, daily: Boolean): File {
        val file = cached(context, auth, source)
        val stale = daily && Instant.ofEpochMilli(file.lastModified()).atZone(melbourne).toLocalDate() != today()
        if (file.exists() && (!stale || "$auth $source" in fresh)) return file
        Api.client.newCall(Api.builder(source, auth).header("Accept", "image/*").build()).execute().use { response ->
            if (!response.isSuccessful) throw ApiFailure(response.code, "Image unavailable")
            file.parentFile?.mkdirs()
            val temporary = File(file.parentFile, "${file.name}.tmp")
            response.body.byteStream().use { input -> temporary.outputStream().use { input.copyTo(it) } }
            if (!temporary.renameTo(file)) error("Could not save image")
        }
        fresh += "$auth $source"
        return file
    }

    /** Marks a source whose cached copy was just written from a local file. */
    fun seed(auth: String, source: String, file: File) { if (file.exists()) fresh += "$auth $source" }

    fun clear() = fresh.clear()
}

/** The leadership photo's face crop; other URLs pass through unchanged. */
fun leaderFace(url: String): String =
    if ("leadership_photo.php" in url) "$url${if ('?' in url) "&" else "?"}variant=face" else url
