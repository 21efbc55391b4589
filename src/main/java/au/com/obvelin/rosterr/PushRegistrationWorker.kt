/*
 * Registers this device's FCM token with the server under the signed-in session token. With no
 * session, nothing is sent and the work still succeeds, so it is not retried. The Firebase token
 * fetch and registerDevice run in order. A failure in either returns retry.
 */
package au.com.obvelin.rosterr

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Sends the current FCM token to the server for the account that is
 * currently signed in.
 */
class PushRegistrationWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val token = SessionStore(applicationContext).token() ?: return Result.success()

        return try {
            // This turns the Firebase Task callbacks into a suspension. The isActive checks stop a
            // resume after the worker's coroutine has been cancelled.
            val pushToken = suspendCancellableCoroutine { continuation ->
                FirebaseMessaging.getInstance().token
                    .addOnSuccessListener { firebaseToken ->
                        if (continuation.isActive) continuation.resume(firebaseToken)
                    }
                    .addOnFailureListener { error ->
                        if (continuation.isActive) continuation.resumeWithException(error)
                    }
            }
            registerDevice(applicationContext, token, pushToken)
            Result.success()
        } catch (error: Exception) {
            Result.retry()
        }
    }
}
