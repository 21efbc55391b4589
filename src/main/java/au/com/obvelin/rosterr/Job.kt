/*
 * Wraps one job JSON object and derives display values from it on each read, so nothing is cached
 * and a change to raw shows up on the next access. scheduledStart and offeredTime both parse the
 * service_date text, and industryImage picks an image name from the industry object or from
 * keyword matches.
 */
package au.com.obvelin.rosterr

import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import org.json.JSONObject

data class Job(val raw: JSONObject) {
    val id get() = text(raw, "job_id")
    val assignment get() = text(raw, "assignment_id")
    val name get() = text(raw, "customer_name", "Untitled job")
    val service get() = text(raw, "service_type")
    val status get() = text(raw, "status")
    val date get() = text(raw, "service_date")
    /**
     * Falls back to the "duration" field only when duration_text is blank.
     */
    val duration get() = text(raw, "duration_text").ifBlank { text(raw, "duration") }
    val confidenceLevel get() = text(raw, "duration_confidence_level").lowercase()
    /**
     * A missing score defaults to -1, which, like any value outside 0..100, gives null.
     */
    val confidenceScore get() = raw.optInt("duration_confidence_score", -1).takeIf { it in 0..100 }
    val address get() = displayAddress(raw)
    val time get() = compactTime(text(raw, "time"))
    val start get() = timestamp(text(raw, "started_at"))
    // Tries each accepted time format in turn; an unparseable time falls back to noon.
    val scheduledStart get() = try {
        val day = LocalDate.parse(date)
        val source = text(raw, "time").uppercase()
        // The time is uppercased so "9:30 am" matches "h:mm a"; patterns are tried in list order
        // and the first success wins.
        val parsed = listOf("H:mm", "h:mm a", "h a").firstNotNullOfOrNull { runCatching { LocalTime.parse(source, DateTimeFormatter.ofPattern(it, Locale.US)) }.getOrNull() }
        day.atTime(parsed ?: LocalTime.NOON).atZone(melbourne)
    } catch (e: Throwable) { null }
    val offeredTime: String get() {
        // Without a parseable date, only the bare time is returned.
        val day = runCatching { LocalDate.parse(date) }.getOrNull() ?: return time
        val prefix = when {
            day == today() -> "Today"
            day == today().plusDays(1) -> "Tomorrow"
            // Past dates also pass this check and get a weekday name.
            day <= today().plusDays(6) -> day.format(DateTimeFormatter.ofPattern("EEEE"))
            else -> day.format(DateTimeFormatter.ofPattern("EEE d MMM"))
        }
        return "$time $prefix"
    }

    val industryImage: String get() {
        val explicit = text(obj(raw, "industry"), "image_name")
        // Hyphens become underscores, so "lawn-mowing" gives "lawn_mowing".
        if (explicit.isNotBlank()) return explicit.replace('-', '_')
        val text = "$service ${text(obj(raw, "industry"), "industry_name")}".lowercase()
        // The first matching keyword wins, so "garden cleaning" gives service_image_gardening, not
        // cleaning.
        val key = listOf(
            "lawn" to "lawn_mowing", "garden" to "gardening", "handyman" to "handyman",
            "carpent" to "carpentry", "paint" to "painting", "plaster" to "plastering",
            "plumb" to "plumbing", "electric" to "electrical", "clean" to "cleaning",
            "removal" to "removal"
        ).firstOrNull { text.contains(it.first) }?.second ?: "general"
        return "service_image_$key"
    }
}
