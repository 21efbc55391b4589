/*
 * Fetches one asset via Assets.file under a limiter permit, checking the token only after the
 * permit is acquired. A failed fetch is dropped, so it stops neither the others nor the caller.
 */
package au.com.obvelin.rosterr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

suspend fun AppModel.prefetchAssetItem(limiter: Semaphore, auth: String, source: String, daily: Boolean) {
    limiter.withPermit { runCatching { prefetchAssetImage(source, auth, daily) } }
}

suspend fun AppModel.prefetchAssetImage(source: String, auth: String, daily: Boolean) {
    if (token == auth) withContext(Dispatchers.IO) { Assets.file(context, auth, source, daily) }
}
