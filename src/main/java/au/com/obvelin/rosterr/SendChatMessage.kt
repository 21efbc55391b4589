/*
 * Posts the message as a plain call when there is no photo, or as a multipart JPEG upload of a
 * scaled copy. After a successful send it reloads the chat only if the sending session is still
 * current. It waits 1.5 seconds after that first reload, drops the pending copy, then reloads the
 * chat again along with the chat list.
 */
package au.com.obvelin.rosterr

import android.net.Uri
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Sends a chat message, with an optional photo, then refreshes the chat; on failure the pending
 *  copy is marked failed and a notice is shown. */
@Suppress("SwallowedException")
internal suspend fun AppModel.sendChatMessage(
    photo: Uri?,
    auth: String,
    key: String,
    body: String,
    request: String,
    local: HubMessage
) {
    try {
        if (photo == null) {
            Api.call("hub_chat_send.php", auth, json(
                "key" to key, "body" to body, "request_key" to request
            ))
        } else {
            val file = withContext(Dispatchers.IO) { scaleChatPhoto(photo, request) }
            try {
                Api.uploadFile("hub_chat_send.php", auth, mapOf(
                    "key" to key, "body" to body, "request_key" to request
                ), file, "image/jpeg", "file")
            } finally {
                // The scaled temporary file is deleted whether the upload succeeds or throws.
                file.delete()
            }
        }
        if (token != auth) return
        chatLoading.remove(key)
        loadChat(key)
        delay(1500)
        pendingSends = pendingSends.filter { it.second.id != local.id }
        loadChat(key)
        loadChats()
    } catch (err: Exception) {
        // A cancelled send is not a failed one; the cancellation goes on to the caller.
        if (err is CancellationException) throw err
        // A failure after the session has changed leaves the pending copy unmarked and shows no
        // notice.
        if (token == auth) {
            pendingSends = pendingSends.map { (chatKey, item) ->
                if (item.id == local.id) chatKey to item.copy(
                    state = "failed", error = err.message ?: "Not sent"
                ) else chatKey to item
            }
            notice = "Text not sent" to ("Error: ${err.message ?: "Please try again."}")
        }
    }
}
