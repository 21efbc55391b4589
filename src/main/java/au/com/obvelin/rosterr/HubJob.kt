/*
 * Holds one job assignment and turns its date string and time into a short display label.
 */
package au.com.obvelin.rosterr

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

data class HubJob(
    val jobId: String,
    val assignmentId: String,
    val date: String,
    val time: String,
    val service: String,
    val suburb: String,
    val status: String
) {
    /**
     * Null for anything LocalDate.parse rejects, so callers never see an exception.
     */
    val day: LocalDate? get() = runCatching { LocalDate.parse(date) }.getOrNull()

    val whenText: String
        get() {
            val d = day
            // Within one day of today() this uses words; otherwise it shows the weekday, day and
            // short month.
            val label = when {
                d == null -> ""
                d == today() -> "Today"
                d == today().plusDays(1) -> "Tomorrow"
                d == today().minusDays(1) -> "Yesterday"
                else -> d.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.UK))
            }
            // Blank parts are dropped, so an empty date or time leaves no stray comma.
            val parts = listOf(label, compactTime(time)).filter { it.isNotBlank() }
            return parts.joinToString(", ")
        }
}
