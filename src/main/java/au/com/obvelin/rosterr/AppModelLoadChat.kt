/*
 * Fetches one chat's messages by key into chatMessages. The key's chatLoading entry is cleared on
 * every outcome, so a new load is possible afterwards.
 */
package au.com.obvelin.rosterr

import android.net.Uri
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONObject

suspend fun AppModel.loadChat(key: String, auth: String) {
    try {
        // The millisecond timestamp gives each call its own query string.
        val data = Api.call("hub_chat.php?key=${Uri.encode(key)}&_=${System.currentTimeMillis()}", auth)
        val messages = data.objects("messages").map(JSONObject::hubMessage)
        // The photos are cached first, so a bubble finds its image when it first draws.
        coroutineScope { prefetchAssets(this, messages.flatMap { m -> m.images.map { it to false } }, Semaphore(3), auth) }
        // Results are dropped if the session token changed while loading.
        if (token == auth) chatMessages += key to messages
    } catch (e: Exception) {
        // A chat the server reports as missing is cached as empty.
        if (token == auth && !chatMessages.containsKey(key) && e is ApiFailure && e.code == 404) chatMessages += key to emptyList()
    } finally {
        chatLoading.remove(key)
    }
}
