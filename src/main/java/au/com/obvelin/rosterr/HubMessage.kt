/*
 * Chat message record whose delivery state string maps to failed and sending flags.
 */
package au.com.obvelin.rosterr

import android.net.Uri

data class HubMessage(
    val id: String,
    val outgoing: Boolean,
    val body: String,
    val createdMs: Long,
    val state: String,
    val error: String,
    val who: String,
    val label: String,
    val images: List<String>,
    val localPhoto: Uri? = null
) {
    val failed: Boolean get() = state == "failed" || state == "unknown"
    /**
     * Any other state leaves both flags false.
     */
    val sending: Boolean get() = state in listOf("queued", "claimed", "sending", "local")
}
