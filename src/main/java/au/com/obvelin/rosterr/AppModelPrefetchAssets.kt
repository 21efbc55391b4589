/*
 * Launches one prefetch per distinct non-blank source in the scope and waits for all, with the
 * shared semaphore capping concurrent fetches.
 */
package au.com.obvelin.rosterr

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

suspend fun AppModel.prefetchAssets(scope: CoroutineScope, sources: List<Pair<String, Boolean>>, limiter: Semaphore, auth: String) {
    // distinct compares whole pairs, so one source listed with both daily flags is fetched twice.
    sources.filter { it.first.isNotBlank() }.distinct()
        .map { (source, daily) ->
            scope.launch { prefetchAssetItem(limiter, auth, source, daily) }
        }
        .joinAll()
}
