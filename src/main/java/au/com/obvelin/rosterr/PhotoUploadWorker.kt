/*
 * Uploads one queued photo for the signed-in session, then deletes the photo and its JSON record
 * once the upload succeeds. The work is refused unless a session token exists, the first 24
 * characters of sha(token) equal the "account" input, and the file exists inside the session's
 * root folder. On failure, the record's "state" is rewritten. Certain client-side status codes end
 * the work; every other error asks WorkManager to retry.
 */
package au.com.obvelin.rosterr

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.File
import org.json.JSONObject

class PhotoUploadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val store = SessionStore(applicationContext)
        val token = store.token() ?: return Result.failure()
        // Work queued under another account fails here instead of uploading with the current
        // token.
        if (sha(token).take(24) != inputData.getString("account")) return Result.failure()
        val uploadFile = File(inputData.getString("file") ?: return Result.failure())
        // The record sits beside the photo with ".json" appended, so "abc.jpg" pairs with
        // "abc.jpg.json".
        val recordFile = File(uploadFile.parentFile, "${uploadFile.name}.json")
        // Canonical paths resolve ".." segments. The trailing "/" stops a sibling folder whose
        // name merely begins with the root's name from matching.
        if (!uploadFile.canonicalPath.startsWith("${store.root(token).canonicalPath}/") || !uploadFile.exists())
            return Result.failure()
        return try {
            val record = JSONObject(recordFile.readText())
            val fields = mapOf(
                "job_id" to text(record, "job_id"),
                "media_type" to text(record, "media_type"),
                "client_upload_id" to uploadFile.name.removeSuffix(".jpg"),
            )
            // The client_upload_id is the file name without ".jpg", so "abc.jpg" is sent as "abc".
            Api.upload("job_media_upload.php", token, fields, uploadFile)
            // Only delete the local copy and record if the session is still the
            // one that started the upload.
            if (store.token() == token) {
                uploadFile.delete()
                recordFile.delete()
            }
            Result.success()
        } catch (error: Exception) {
            // Every other field of the record is kept; only "state" is overwritten.
            if (recordFile.exists()) atomicWrite(recordFile, JSONObject(recordFile.readText()).apply {
                put("state", "Upload failed — tap to retry")
            }.toString())
            // ApiFailure codes 400, 401, 403, 404, 409 and 422 give a permanent failure. Other
            // codes, non-API errors and unreadable JSON all return retry.
            if (error is ApiFailure && error.code in setOf(400, 401, 403, 404, 409, 422)) Result.failure() else Result.retry()
        }
    }
}
