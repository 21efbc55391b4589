/*
 * Shared helpers that read JSON with fallbacks instead of throwing, parse and format times in the
 * Melbourne zone, turn free-text durations into minutes, tidy addresses, build display text for a
 * worker record and save text files through a temporary copy. The JSON readers feed the address
 * and worker functions, which fall back to empty strings when keys are missing. No function keeps
 * state between calls.
 */
package au.com.obvelin.rosterr

import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Used by today and for timestamps that carry no offset, so results do not depend on the device's
 * zone.
 */
val melbourne: ZoneId = ZoneId.of("Australia/Melbourne")

/**
 * isNull is true for a missing key and for JSON null, so both give fallback.
 */
fun JSONObject.text(key: String, fallback: String = ""): String =
    if (isNull(key)) fallback else optString(key, fallback)

/**
 * A missing or non-object value gives a fresh empty object that is not attached to this one, so
 * lookups can be chained without null checks.
 */
fun JSONObject.obj(key: String): JSONObject =
    optJSONObject(key) ?: JSONObject()

/**
 * Elements that are not objects are dropped, so the list can be shorter than the array.
 */
fun JSONObject.objects(key: String): List<JSONObject> {
    val value = optJSONArray(key) ?: JSONArray()
    return (0 until value.length()).mapNotNull { value.optJSONObject(it) }
}

fun JSONObject.strings(key: String): List<String> {
    val value = optJSONArray(key) ?: JSONArray()
    // Blank elements are skipped.
    return (0 until value.length()).mapNotNull { value.optString(it).takeIf(String::isNotBlank) }
}

@JvmName("jsonText") fun text(j: JSONObject, key: String, fallback: String = ""): String = j.text(key, fallback)
@JvmName("jsonObj") fun obj(j: JSONObject, key: String): JSONObject = j.obj(key)
@JvmName("jsonObjects") fun objects(j: JSONObject, key: String): List<JSONObject> = j.objects(key)
@JvmName("jsonStrings") fun strings(j: JSONObject, key: String): List<String> = j.strings(key)

fun json(vararg values: Pair<String, Any?>): JSONObject =
    JSONObject().apply {
        // Null is stored as JSONObject.NULL because put with null would remove the key; the key
        // stays present with a JSON null.
        values.forEach { (name, value) -> put(name, value ?: JSONObject.NULL) }
    }

/**
 * Lowercase hex of the UTF-8 bytes, always 64 characters.
 */
fun sha(value: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray())
        .joinToString("") { "%02x".format(it) }

@JvmName("shaOf") fun String.sha(): String = sha(this)

fun today(): LocalDate = LocalDate.now(melbourne)

/**
 * Tries an ISO instant, then a date-time with offset, then a local date-time read as Melbourne
 * time; null only when all three fail.
 */
fun timestamp(value: String): Instant? =
    runCatching { Instant.parse(value) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(value).toInstant() }.getOrNull()
        ?: runCatching {
            LocalDateTime.parse(value.replace(" ", "T")).atZone(melbourne).toInstant()
        }.getOrNull()

/**
 * Patterns are tried in order on the uppercased text and the first that parses is reformatted:
 * "14:30" becomes "2:30pm", and "9 am" fails the first two patterns, parses with "h a" and becomes
 * "9am".
 */
fun compactTime(value: String): String {
    for (pattern in listOf("H:mm", "h:mm a", "h a", "ha", "h:mma")) {
        val time = runCatching {
            LocalTime.parse(value.uppercase(), DateTimeFormatter.ofPattern(pattern, Locale.US))
        }.getOrNull() ?: continue
        return time.format(
            if (time.minute != 0) {
                DateTimeFormatter.ofPattern(
                    "h:mma",
                    Locale.US,
                )
            } else {
                DateTimeFormatter.ofPattern("ha", Locale.US)
            }
        ).lowercase()
    }
    // Nothing parsed, so the text is only stripped of spaces and lowercased.
    return value.replace(" ", "").lowercase()
}

/**
 * Only the first hours and first minutes match count, and fractions are truncated: "1.5 hours 20
 * min" gives 90 + 20 = 110.
 */
fun durationMinutes(value: String): Long {
    val hours = Regex("""(\d+(?:\.\d+)?)\s*(?:hours?|hrs?|h)\b""", RegexOption.IGNORE_CASE)
        .find(value)
        ?.groupValues
        ?.get(index = 1)
        ?.toDoubleOrNull() ?: 0.0
    val minutes = Regex("""(\d+)\s*(?:minutes?|mins?|m)\b""", RegexOption.IGNORE_CASE)
        .find(value)
        ?.groupValues
        ?.get(index = 1)
        ?.toDoubleOrNull() ?: 0.0
    // A bare number is read as hours; anything unparseable defaults to one hour
    val total = if (hours + minutes > 0) {
        (hours * 60 + minutes).toLong()
    } else {
        value.toDoubleOrNull()?.let { (it * 60).toLong() } ?: 60L
    }
    // "10 min" gives 10, raised here to 15.
    return total.coerceAtLeast(minimumValue = 15L)
}

private fun cleanAddressPart(value: String): String =
    value.trim()
        .replace("\\s+".toRegex(), " ")
        .trim(' ', ',')

fun displayAddress(j: JSONObject): String {
    listOf(
        cleanAddressPart(j.text("suburb")),
        cleanAddressPart(j.text("state")),
        cleanAddressPart(j.text("postcode")),
    ).filter(String::isNotBlank).let { locality ->
        var street = cleanAddressPart(j.text("address"))
        // Strip trailing suburb/state/postcode repeated in the street address
        var changed = true
        // Repeats until a full pass removes nothing, so locality text repeated more than once is
        // also stripped.
        while (changed && street.isNotBlank()) {
            changed = false
            // Reversed order lets a street ending in suburb, state and postcode lose the postcode,
            // then the state, then the suburb in one pass.
            for (part in locality.asReversed()) {
                // Words of a multi-word part may be split by any spaces or commas, and the match
                // must sit at the end and follow a separator or the start, so part of a longer
                // word is never removed.
                val pattern = Regex(
                    "(?:^|[\\s,]+)${
                        part.split(' ').joinToString("[\\s,]+") { Regex.escape(it) }
                    }[\\s,]*$",
                    RegexOption.IGNORE_CASE,
                )
                pattern.find(street)?.let { match ->
                    street = street.removeRange(match.range)
                        .let(::cleanAddressPart)
                    changed = true
                }
            }
        }
        // Gives "street, suburb state postcode", leaving out whichever side is blank.
        return listOf(street, locality.joinToString(" "))
            .filter(String::isNotBlank)
            .joinToString(", ")
    }


}

/**
 * An explicit occupation wins; otherwise keywords are checked in list order against business and
 * industry names, so text with both "garden" and "clean" yields Gardener.
 */
fun occupation(worker: JSONObject, business: String): String =
    worker.text("occupation").takeIf { it.isNotBlank() } ?: run {
        worker.objects("industries")
            .joinToString(" ") { item -> item.text("name") }
            .let { industries -> "$business $industries".lowercase() }
            .let { description ->
                listOf(
                    "garden" to "Gardener",
                    "handyman" to "Handyman",
                    "clean" to "Cleaner",
                    "carpent" to "Carpenter",
                    "paint" to "Painter",
                    "plaster" to "Plasterer",
                    "plumb" to "Plumber",
                    "electric" to "Electrician",
                    "removal" to "Removalist",
                ).firstOrNull { (keyword, _) -> description.contains(keyword) }?.second ?: "Tradesperson"
            }
    }

@JvmName("timestampOf") fun String.timestamp(): Instant? = timestamp(this)

/**
 * Without a summary this builds "Skilled <occupation>", adding " from <suburb>" only when the
 * suburb is set.
 */
fun about(worker: JSONObject, business: String): String =
    worker.text("experience_summary").takeIf { it.isNotBlank() } ?: run {
        occupation(worker, business)
            .let { trade -> "Skilled $trade${worker.text("suburb").takeIf { it.isNotBlank() }?.let { " from $it" } ?: ""}" }
    }

@JvmName("aboutOf") fun JSONObject.about(business: String): String = about(this, business)

/**
 * Input is lowercased but not trimmed; any other value gives "Not set".
 */
fun employment(value: String): String =
    listOf(
        "full_time" to "Full time",
        "part_time" to "Part time",
        "casual" to "Casual",
        "fixed_term" to "Fixed term")
        .toMap()
        .get(value.lowercase()) ?: "Not set"

fun canEditTasks(status: String): Boolean =
    status.trim().lowercase() in listOf("in_progress", "completed")

/**
 * The text goes to a sibling ".tmp" file first and is then renamed over the target, so a write
 * that stops midway leaves the target untouched; a failed rename throws.
 */
fun atomicWrite(file: File, value: String) {
    file.parentFile?.mkdirs()
    File(file.parentFile, "${file.name}.tmp")
        .also { it.writeText(value) }
        .let { temporary ->
            if (!temporary.renameTo(file)) {
                error("Could not save offline data")
            }
        }
}

@JvmName("atomicWriteTo") fun File.atomicWrite(value: String) = atomicWrite(this, value)
