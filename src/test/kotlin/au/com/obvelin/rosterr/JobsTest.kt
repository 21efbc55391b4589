/*
 * Runs the jobs tab against the test server in one signed-in activity. @Before signs in, then
 * private steps run in a fixed order on shared server state. Each step acts through AppModel and
 * waits with Screen.until for the expected server-backed state with busy cleared before asserting.
 * Later steps depend on earlier ones: job 501 is accepted in the first step and started in the
 * third. Job 502 serves the timer, cash and photo steps, and signing out comes last.
 */
package au.com.obvelin.rosterr

import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class JobsTest : ServerTest() {
    private lateinit var model: AppModel

    @Before
    fun signIn() {
        model = Screen.signedIn()
    }

    /**
     * The lookup searches offered and accepted together. first throws when neither list holds the
     * id, so a step that reaches for a job an earlier step removed, such as 503 after rejection,
     * fails at once.
     */
    private fun job(id: String) = (model.offered + model.accepted).first { it.id == id }


    /**
     * Every job of the jobs tab in one activity, as a worker would run them one after another
     * (a second activity in one test JVM would meet the first one's model; see pom.xml).
     */
    @Test
    fun jobsRunThroughTheServer() {
        // Keep this order. Each step reads the job states the steps before it left, and the
        // sign-out step ends the session.
        acceptAndRejectOffers()
        startThenFinishRunsTheTimer()
        taskChangesNeedAStartedJob()
        cashIsRecordedOnlyForAValidAmount()
        photoIsDeleted()
        photoIsQueuedThenUploadedAndItsReceiptRemoved()
        signingOutDuringAnActionLeavesSignInOpen()
    }

    private fun acceptAndRejectOffers() {
        model.accept(job("501"))
        Screen.until("the accepted job") { model.accepted.any { it.id == "501" } && !model.busy }
        // After acceptance, the selection holds the assignment id 9001, not the job id 501.
        assertEquals("9001", model.selectedJob)
        model.reject(job("503"))
        // An empty offered list after accepting 501 and rejecting 503 means the fixture offers
        // exactly those two jobs.
        Screen.until("the rejected offer to go") { model.offered.isEmpty() && !model.busy }
        assertFalse(model.accepted.any { it.id == "503" })
    }

    private fun startThenFinishRunsTheTimer() {
        model.start(job("502"))
        Screen.until("the started job") { job("502").status == "in_progress" && !model.busy }
        // The timer file sits in the account folder, named by the hash of the job id. Starting the
        // job writes started_at and shows one rosterr_timer notification. Finishing adds
        // finished_at and removes the notification.
        val timer = File(model.store.root(model.token!!), "timer-${sha("502")}.json")
        assertTrue(timer.readText().contains("started_at"))
        assertEquals(1, Screen.notifications("rosterr_timer").size)
        model.finish(job("502"))
        Screen.until("the finished job") { job("502").status == "completed" && !model.busy }
        assertTrue(timer.readText().contains("finished_at"))
        assertEquals(0, Screen.notifications("rosterr_timer").size)
    }

    private fun taskChangesNeedAStartedJob() {
        // 501 is accepted but not started, so the change is refused at once with a notice and no
        // request. That is why no wait is needed before the asserts.
        model.task(job("501"), 0, "complete")
        assertEquals("Job start required", model.notice?.first)
        assertEquals(0, calls("job_task_status.php"))
        // The notice is cleared so that the next step's check sees only its own notice.
        model.notice = null
        model.start(job("501"))
        Screen.until("the started job") { job("501").status == "in_progress" && !model.busy }
        model.task(job("501"), 0, "complete")
        Screen.until("the ticked task") { job("501").raw.objects("task_items")[0].optBoolean("done") && !model.busy }
    }

    private fun cashIsRecordedOnlyForAValidAmount() {
        // An unparseable amount raises the "Cash collection" notice. The text 12.50 reaches the
        // server and is read back as 12.5, with no notice.
        model.cash(job("502"), "abc")
        assertEquals("Cash collection", model.notice?.first)
        model.notice = null
        model.cash(job("502"), "12.50")
        Screen.until("the recorded cash") { job("502").raw.optDouble("quantity_cash_collected") == 12.5 && !model.busy }
        assertEquals(null, model.notice)
    }

    private fun photoIsQueuedThenUploadedAndItsReceiptRemoved() {
        val context = RuntimeEnvironment.getApplication()
        // The upload first writes a .json receipt into the account's uploads folder and queues
        // work tagged rosterr_upload. The work runs only after the test driver marks its
        // constraints met, and the receipt is gone after the one job_media_upload.php call.
        model.upload(Screen.picked(), job("502"), "after_photo")
        val uploads = File(model.store.root(model.token!!), "uploads")
        Screen.until("the queued receipt") { uploads.listFiles().orEmpty().any { it.name.endsWith(".json") } }
        val work = WorkManager.getInstance(context).getWorkInfosByTag("rosterr_upload").get().single()
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
        Screen.until("the upload") { calls("job_media_upload.php") == 1 && uploads.listFiles().orEmpty().none { it.name.endsWith(".json") } }
        Screen.until("the uploaded photo") { job("502").raw.optJSONObject("media")!!.objects("after_photos").size == 1 }
    }

    private fun signingOutDuringAnActionLeavesSignInOpen() {
        // The cash request is deliberately left in flight when signing out. Signing in again must
        // still end with a token and busy cleared.
        model.cash(job("502"), "1")
        model.signOut()
        Screen.signIn("sam", "garden2026")
        Screen.until("the second sign-in") { model.token != null && !model.busy }
    }

    private fun photoIsDeleted() {
        // Deletes media m1 with an empty callback and then waits until the server's before_photos
        // list for 502 is empty.
        model.removePhoto("m1") {}
        Screen.until("the deleted photo") { job("502").raw.optJSONObject("media")!!.objects("before_photos").isEmpty() && !model.busy }
    }

}
