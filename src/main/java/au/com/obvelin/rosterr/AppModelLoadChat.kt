/*
 * Fetches one chat's messages by key into chatMessages. The key's chatLoading entry is cleared on
 * every outcome, so a new load is possible afterwards.
 */
package au.com.obvelin.rosterr

import android.net.Uri
import org.json.JSONObject

suspend fun AppModel.loadChat(key: String, auth: String) {
    try {
        // Whole-second ordering aside, the millisecond timestamp gives each call its own query
        // string.
        val o = Api.call("hub_chat.php?key=${Uri.encode(key)}&_=${System.currentTimeMillis()}", auth)
        // Results are dropped if the session token changed while loading.
        if (token == auth) chatMessages += key to o.objects("messages").map(JSONObject::hubMessage)
    } catch (e: Exception) {
        // A chat the server reports as missing is cached as empty.
        if (token == auth && !chatMessages.containsKey(key) && e is ApiFailure && e.code == 404) chatMessages += key to emptyList()
    } finally {
        chatLoading.remove(key)
    }
}
