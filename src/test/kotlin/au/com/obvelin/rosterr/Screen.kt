/*
 * Test helpers: drive the main looper until a condition holds, read and use the Compose screens
 * through their semantics (every Compose root, dialogs included), and grant the app's permissions.
 */
package au.com.obvelin.rosterr

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

object Screen {
    /**
     * Starts MainActivity as the host would: Firebase's init provider runs first, and WorkManager's
     * test driver stands in for its start-up provider. Screens of earlier tests are forgotten.
     */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        roots.clear()
        FirebaseApp.clearInstancesForTest()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "au.com.obvelin.rosterr.firebaseinitprovider")
        WorkManagerTestInitHelper.initializeTestWorkManager(
            RuntimeEnvironment.getApplication(), Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        // The microphone gives its sound in real time (16 kHz, 16-bit: 32 bytes a millisecond) as a phone's does.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(sizeInBytes / 32L)
                return sizeInBytes
            }
        })
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { activity = it }
    }
    private var activity: ActivityController<MainActivity>? = null

    /** The activity's AppModel, as the screens see it. */
    fun model(): AppModel = ViewModelProvider(activity!!.get())[AppModel::class.java]

    /** Closes the activity of this test, so that none of its work outlives it. */
    fun finish() {
        activity?.pause()?.stop()?.destroy()?.get()?.viewModelStore?.clear()
        activity = null
        Api.client.dispatcher.cancelAll()
        until { Api.client.dispatcher.runningCallsCount() == 0 }
    }

    /** Hands the running activity a new intent, as a tapped notification does. */
    fun open(intent: Intent) {
        activity!!.newIntent(intent)
        until { true }
    }

    private val roots = mutableListOf<ViewRootForTest>()

    init { ViewRootForTest.onViewCreatedCallback = { roots += it } }

    /** Runs the main looper (and so Compose frames) until [done] holds, for at most ten seconds. */
    fun until(what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            current().forEach { it.measureAndLayoutForTest() }
            if (done()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what; the screen shows ${texts()}" }
            Thread.sleep(10)
        }
    }

    /** The roots of this test's activity, its dialogs included. */
    private fun current() = roots.filter { root ->
        var context = root.view.context
        while (context is ContextWrapper && context !is Activity) context = context.baseContext
        root.view.isAttachedToWindow && context === activity?.get()
    }

    private fun nodes(): List<SemanticsNode> = current().flatMap { root ->
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        walk(root.semanticsOwner.rootSemanticsNode)
    }

    private fun SemanticsNode.words(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Every text, field value and content description now on screen. */
    fun texts(): List<String> = nodes().flatMap { it.words() }

    fun shows(text: String) = texts().any { text in it }

    /** How many loaded remote images (drawn pictures without a description) are on screen. */
    fun images() = nodes().count {
        it.config.getOrNull(SemanticsProperties.Role) == Role.Image && it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("")
    }

    private fun find(text: String, has: (SemanticsNode) -> Boolean) =
        nodes().lastOrNull { node -> has(node) && node.words().any { text in it } } ?: error("No \"$text\" on screen: ${texts()}")

    /** Taps the clickable element that shows [text]. */
    fun tap(text: String) {
        find(text) { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
        until { true }
    }

    /** Touches the middle of what shows [text] as a finger does: whatever lies on top there takes it. */
    fun touch(text: String) {
        val middle = find(text) { true }.boundsInWindow.center
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
            MotionEvent.obtain(time, time + 50, action, middle.x, middle.y, 0).apply { activity!!.get().window.decorView.dispatchTouchEvent(this); recycle() }
        }
        until { true }
    }

    /** Allows what the app's last permission request asks for, as the user would. */
    fun allow() {
        val activity = activity!!.get()
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val results = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        until { true }
    }

    /** Types [value] into the text field labelled [label]. */
    fun type(label: String, value: String) {
        find(label) { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        until { true }
    }

    /** Fills the sign-in form with a seed account of the stand-in server and sends it. */
    fun signIn(username: String, password: String) {
        until("the sign-in form") { shows("Business ID") }
        type("Business ID", "GREENWAY")
        type("Username", username)
        type("Password", password)
        tap("Sign in")
    }

    /** With every permission, starts the app and signs in as the seed worker; the jobs tab shows. */
    fun signedIn(): AppModel {
        grantAll()
        launch()
        signIn("sam", "garden2026")
        until("the jobs tab") { shows("Priya Shah") }
        return model()
    }

    /** The notifications now posted on [channel]. */
    fun notifications(channel: String) = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        .allNotifications.filter { it.channelId == channel }

    /** A picked photo: a copy of the app icon in the cache. */
    fun picked(): Uri = Uri.fromFile(
        File(RuntimeEnvironment.getApplication().cacheDir, "picked.png").apply { writeBytes(File("src/main/res/drawable/app_icon.png").readBytes()) },
    )

    /** Grants every permission and turns location on, so the model's gate reads READY. */
    fun grantAll() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.RECORD_AUDIO,
        )
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
    }
}
