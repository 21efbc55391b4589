/*
 * Gathers image URLs from a JSON payload into a list of URL and flag pairs, then fetches them
 * concurrently under a three-permit semaphore. Only the leadership entries carry true as the
 * daily argument. Each fetch runs in its own coroutine inside coroutineScope, so the
 * function returns only after every fetch ends, and a failed fetch does not stop the others.
 */
package au.com.obvelin.rosterr

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

/** Fetches ahead of time the images this payload refers to: the business logo, the worker and
 *  leadership avatars (plus the leadership headshot and face variants), and every job's images
 *  and media. At most three are fetched at once. */
internal suspend fun AppModel.prefetchAssetImages(data: JSONObject, auth: String) {
    // Entries may be null and duplicates are not removed, so a repeated URL is passed to
    // prefetchAssetImage again.
    val targets = mutableListOf<Pair<String?, Boolean>>()
    targets += text(obj(data, "business"), "logo_url") to false
    targets += text(obj(data, "worker"), "avatar_url") to false
    val leader = text(obj(data, "leadership"), "avatar_url")
    targets += leader to true
    leader?.let { url ->
        if ("leadership_photo.php" in url) {
            // An avatar URL of leadership_photo.php?id=5 becomes
            // leadership_photo.php?id=5&variant=headshot.
            val separator = if ('?' in url) "&" else "?"
            targets += "$url${separator}variant=headshot" to true
        }
        if ("leadership_photo.php" in url) targets += leaderFace(url) to true
    }
    for (job in objects(obj(data, "jobs"), "offered") + objects(obj(data, "jobs"), "accepted")) {
        strings(job, "job_image_urls").forEach { targets += it to false }
        job.optJSONObject("tap_page")
            ?.let { tapPage -> text(tapPage, "hero_image_url")?.let { targets += it to false } }
        listOf("customer_images", "customer_files", "before_photos", "after_photos", "materials_receipts")
            .forEach { key ->
                objects(obj(job, "media"), key).forEach { media -> targets += text(media, "url") to false }
        }
    }
    val limiter = Semaphore(3)
    coroutineScope { targets.forEach { (url, daily) -> launch { limiter.withPermit {
        // Null or empty entries still take a permit but skip the fetch.
        if (!url.isNullOrEmpty()) runCatching { prefetchAssetImage(url, auth, daily) }
    } } } }
}
