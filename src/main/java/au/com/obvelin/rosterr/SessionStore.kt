/*
 * Keeps the session token, the installation id and, per token, a private folder holding the cached
 * bootstrap snapshot and the account's offline files. The folder is named by the first 24 hex
 * characters of the token's SHA-256, the same key PhotoUploadWorker checks.
 */
package au.com.obvelin.rosterr

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONObject

class SessionStore(private val context: Context) {
    private val prefs = context.getSharedPreferences("rosterr_session", Context.MODE_PRIVATE)

    fun token(): String? = prefs.getString("token", null)

    fun save(token: String) { prefs.edit().putString("token", token).commit() }

    /** Forgets the token and deletes every account folder with it. */
    fun clear() {
        prefs.edit().remove("token").commit()
        File(context.filesDir, "accounts").deleteRecursively()
    }

    fun root(token: String): File = File(context.filesDir, "accounts/${sha(token).take(24)}").apply { mkdirs() }

    fun snapshot(token: String): JSONObject? =
        runCatching { JSONObject(File(root(token), "snapshot.json").readText()) }.getOrNull()

    fun saveSnapshot(token: String, data: JSONObject) = atomicWrite(File(root(token), "snapshot.json"), data.toString())

    fun installation(): String = prefs.getString("installation", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("installation", it).commit() }
}
