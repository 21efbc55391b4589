/*
 * Loads the previous-jobs list for one token, records when it arrived in previousLoadedAt, and
 * caches the raw response in previous.json.
 */
package au.com.obvelin.rosterr

import java.io.File

suspend fun AppModel.loadPrevious(auth: String) {
    try {
        val data = Api.call("previous_jobs.php?_=${System.currentTimeMillis()}", auth)
        if (token == auth) {
            previous = data.objects("jobs").map(::Job)
            previousLoaded = true
            previousError = null
            previousLoadedAt = System.currentTimeMillis()
            // The file is skipped if the store's token differs, and write errors are ignored.
            runCatching { if (store.token() == auth) File(store.root(auth), "previous.json").atomicWrite(data.toString()) }
        }
    } catch (e: Exception) {
        // Unlike the success path, previousLoaded is left unchanged here.
        if (token == auth) previousError = "Error: ${e.message ?: "Could not load previous jobs."}"
    } finally {
        previousLoading = false
    }
}
