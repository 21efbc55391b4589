/*
 * Chat summary holding contact fields, jobs and the last message, and choosing which job to
 * feature.
 */
package au.com.obvelin.rosterr

import java.time.LocalDate

data class HubChat(
    val key: String,
    val name: String,
    val phone: String,
    val today: Boolean,
    val jobs: List<HubJob>,
    val last: HubMessage?,
    val wifi: Boolean = false,
    val title: String = "",
    val photo: String = ""
) {
    /**
     * Earliest unfinished job dated today() or later, else one dated today(), else the highest
     * date string; an unparsable date never qualifies first.
     */
    val job: HubJob? get() = jobs.filter { (it.day ?: LocalDate.MIN) >= today() && it.status != "completed" }.minByOrNull { it.date }
        ?: jobs.firstOrNull { it.day == today() }
        ?: jobs.maxByOrNull { it.date }
}
