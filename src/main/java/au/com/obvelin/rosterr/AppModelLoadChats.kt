/*
 * Loads the chat list for one session token, with wifi entries ahead of chats, and caches the raw
 * response in chats.json.
 */
package au.com.obvelin.rosterr

import java.io.File
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONObject

suspend fun AppModel.loadChats(auth: String) {
    try {
        val data = Api.call("hub_chats.php?_=${System.currentTimeMillis()}", auth)
        val list = (data.objects("wifi") + data.objects("chats")).map(JSONObject::hubChat)
        // Photos are cached before the list shows, as loadChat does for a thread's images.
        coroutineScope { prefetchAssets(this, list.map { it.photo to false }, Semaphore(3), auth) }
        if (token == auth) {
            chats = list
            // A blank line number keeps the earlier value.
            chatLine = data.obj("line").text("number").ifBlank { chatLine }
            chatsError = null
            chatsLoaded = true
            // Write failures are ignored, and the file is skipped unless the store still holds
            // this token.
            runCatching { if (store.token() == auth) File(store.root(auth), "chats.json").atomicWrite(data.toString()) }
        }
    } catch (e: Exception) {
        if (token == auth) {
            // Loaded is set on failure too, alongside the error text.
            chatsLoaded = true
            chatsError = "Error: ${e.message ?: "Could not load chats."}"
        }
    } finally {
        chatsLoading = false
    }
}
