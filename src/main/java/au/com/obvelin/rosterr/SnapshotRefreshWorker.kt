/*
 * Refreshes the stored bootstrap snapshot for the signed-in session after a job push, as
 * TrackingService does after job transitions, and brings the job timers in line with it.
 */
package au.com.obvelin.rosterr

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class SnapshotRefreshWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val store = SessionStore(applicationContext)
        val token = store.token() ?: return Result.success()
        return try {
            val snapshot = Api.call("bootstrap.php?full=1&_=${System.currentTimeMillis()}", token)
            if (store.token() == token && snapshot.optJSONObject("worker") != null && snapshot.optJSONObject("jobs") != null) {
                store.saveSnapshot(token, snapshot)
                TrackingService.restoreTimers(applicationContext, token, snapshot)
            }
            Result.success()
        } catch (error: ApiFailure) {
            if (error.code == 401) Result.failure() else Result.retry()
        } catch (error: Exception) { Result.retry() }
    }
}
