/*
 * Turns message text into link-preview cards. links() finds the URLs, get() resolves each to an
 * OgPreview through an in-memory LRU, a per-process miss set, a JSON file per URL and finally a
 * network fetch, and image() downloads and downsamples the card's picture. Both network paths
 * share one OkHttpClient and one cache directory, keyed by a hash of the URL. All disk and network
 * work runs on Dispatchers.IO, so callers may invoke get() and image() from the main thread.
 */
package au.com.obvelin.rosterr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.Html
import android.util.LruCache
import java.io.File
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

// Link previews: detect URLs in message text, fetch title/description/image from the
// page's own Open Graph / Twitter-card meta tags, and fetch (+ cache on disk) the
// preview image.
internal object LinkPreviews {

    private val urlPattern = "(?i)\\b((?:https?://|www\\.)[^\\s<>\"']+)".toRegex()

    // Every http(s):// or www. URL in `text`, trailing sentence punctuation trimmed,
    // paired with its range in `text`. URLs no longer than `minURLLength` aren't worth
    // a network round trip for a title/description/image card.
    fun links(text: String): List<Pair<IntRange, String>> =
        urlPattern.findAll(text).map { m ->
            var url = m.value
            while (url.isNotEmpty() && url.last() in ".,!?;:)]}'\"") url = url.dropLast(1)
            (m.range.first..(m.range.first + url.length - 1)) to
                (if (url.startsWith("www.", ignoreCase = true)) "https://$url" else url)
        }.filter { it.second.length > minURLLength }.toList()

    private const val minURLLength = 10
    /**
     * The capacity counts entries, because LruCache's default sizeOf gives 1 per value.
     */
    private val memory = LruCache<String, OgPreview>(120)
    private val misses = Collections.synchronizedSet(mutableSetOf<String>()) // don't refetch known non-previewable pages
    private const val maxFetchBytes = 512 * 1024

    /**
     * Derived from Api.client so it inherits that client's settings, adding a 12-second limit on
     * the whole call.
     */
    private val client: OkHttpClient by lazy {
        Api.client.newBuilder()
            .callTimeout(12, TimeUnit.SECONDS).followRedirects(true).build()
    }

    private fun dir(context: Context) = File(context.cacheDir, "og").apply { mkdirs() }

    suspend fun get(context: Context, url: String): OgPreview? {
        // The memory cache is checked before the miss set, so a URL found in memory is returned
        // even if it also sits in misses.
        memory[url]?.let { return it }
        if (url in misses) return null
        return withContext(Dispatchers.IO) {
            val file = File(dir(context), "${url.sha()}.json")
            // Disk cache: previews are kept for a week, "no preview" results for a day.
            if (file.exists() && System.currentTimeMillis() - file.lastModified() < 7 * 86_400_000L) {
                // An unreadable file gives null here and falls through to a fresh fetch.
                val o = runCatching { JSONObject(file.readText()) }.getOrNull()
                if (o != null) {
                    if (!o.optBoolean("none")) {
                        return@withContext OgPreview(
                            url, o.text("title"), o.text("description"), o.text("image"), o.text("site")
                        ).also { memory.put(url, it) }
                    }
                    // A "none" entry between one and seven days old falls through and is
                    // refetched.
                    if (System.currentTimeMillis() - file.lastModified() < 86_400_000) return@withContext null
                }
            }
            val preview = runCatching { fetch(url) }.getOrNull()
            runCatching {
                // Write failures are swallowed; the result is still returned and cached in memory.
                file.atomicWrite( if (preview == null) """{"none":true}"""
                else json("title" to preview.title, "description" to preview.description,
                    "image" to preview.image, "site" to preview.site).toString())
            }
            if (preview == null) misses += url else memory.put(url, preview)
            preview
        }
    }

    private fun fetch(url: String): OgPreview? {
        val request = Request.Builder().url(url)
            .header("User-Agent", UA)
            .header("Accept", "text/html,application/xhtml+xml").build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val type = response.header("Content-Type").orEmpty()
            // A missing Content-Type is accepted; only an explicit non-HTML type is rejected.
            if (type.isNotBlank() && !type.contains("html", ignoreCase = true)) return null
            val body = response.body ?: return null
            val source = body.source()
            // Buffers up to this many bytes, or less at end of body; the snapshot then reads only
            // what was buffered, without consuming the rest of the stream.
            source.request(maxFetchBytes.toLong()) // we only need the head's meta tags
            val text = source.buffer.snapshot().utf8()
            val html = text.substring(0, minOf(text.length, maxFetchBytes)).substringBefore("</head>")

            val meta = mutableMapOf<String, String>()
            for (tag in "<meta\\b[^>]*>".toRegex(RegexOption.IGNORE_CASE).findAll(html)) {
                val attrs = "([a-zA-Z:_-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')".toRegex()
                    .findAll(tag.value).associate {
                        // Group 3 holds a double-quoted value and group 4 a single-quoted one.
                        it.groupValues[1].lowercase() to it.groupValues[3].ifEmpty { it.groupValues[4] }
                    }
                val key = attrs["property"] ?: attrs["name"] ?: attrs["itemprop"] ?: continue
                val content = attrs["content"] ?: continue
                if (content.isNotBlank() && key.lowercase() !in meta) meta[key.lowercase()] = content.decode()
            }
            val title = meta["og:title"] ?: meta["twitter:title"]
            ?: "<title[^>]*>([\\s\\S]*?)</title>".toRegex(RegexOption.IGNORE_CASE)
                .find(html)?.groupValues?.get(1)?.decode() ?: ""
            val description = meta["og:description"] ?: meta["twitter:description"] ?: meta["description"] ?: ""

            // This is the URL after redirects, so relative image paths and the fallback site name
            // use the final page.
            val page = response.request.url
            val rawImage = meta["og:image:secure_url"] ?: meta["og:image"] ?: meta["og:image:url"]
            ?: meta["twitter:image"] ?: meta["twitter:image:src"] ?: ""
            val image = if (rawImage.isBlank()) "" else page.resolve(rawImage)?.toString() ?: ""
            val site = meta["og:site_name"] ?: page.host.removePrefix("www.")
            // A page with neither title nor image counts as no preview and is stored as a miss.
            if (title.isBlank() && image.isBlank()) return null
            return OgPreview(url, title.trim(), description.trim(), image, site)
        }
    }

    /**
     * Decodes entities and tags, then collapses runs of whitespace to single spaces.
     */
    private fun String.decode() = Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
        .toString().replace("\\s+".toRegex(), " ").trim()

    // The image, cached on disk for a week and downsampled by powers of two while the
    // longer side stays at least 900px. Non-http(s) `source`s return null.
    suspend fun image(context: Context, source: String): Bitmap? = withContext(Dispatchers.IO) {
        if (!source.startsWith("http")) return@withContext null
        val file = File(dir(context), "img-${source.sha()}")
        // If the refetch fails, an expired file is still decoded below.
        if (!file.exists() || System.currentTimeMillis() - file.lastModified() > 7 * 86_400_000L) {
            runCatching {
                client.newCall(Request.Builder().url(source).header("User-Agent", UA).build()).execute().use {
                    val type = it.header("Content-Type").orEmpty()
                    // The size check relies on the declared Content-Length; an unknown length
                    // reports -1 and passes.
                    if (it.isSuccessful && (type.isBlank() || type.startsWith("image/")) &&
                        (it.body?.contentLength() ?: 0L) < 8_000_000
                    ) file.atomicWriteBytes(it.body?.bytes() ?: return@runCatching)
                }
            }
        }
        if (!file.exists()) return@withContext null
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, options)
        var sample = 1
        // Example: a 4000-pixel-wide image gives 4000/2 ≥ 900 → 2, 4000/4 ≥ 900 → 4, 4000/8 < 900
        // → stop, so it decodes at 1000 px. If bounds decoding fails, outWidth is -1 and sample
        // stays 1.
        while (maxOf(options.outWidth, options.outHeight) / (sample * 2) >= 900) sample *= 2
        BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    // Writes to a sibling temp file first, then renames it over the target.
    private fun File.atomicWriteBytes(bytes: ByteArray) {
        val tmp = File(parentFile, "$name.tmp")
        tmp.writeBytes(bytes)
        tmp.renameTo(this)
    }

    /**
     * Sent on both page and image requests.
     */
    private const val UA =
        "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0 Mobile Safari/537.36 Rosterr"
}
