package au.com.obvelin.rosterr

import android.Manifest
import android.content.Intent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The chats tab in one activity (see JobsTest on why one activity). */
@RunWith(RobolectricTestRunner::class)
class ChatsTest : ServerTest() {
    private val key = "0491570156"
    private val tom = "0491570157"

    private fun sends() = server.requests.filter { it.url.encodedPath.endsWith("hub_chat_send.php") }

    @Test
    fun chatsRunThroughTheServer() {
        val model = Screen.signedIn()

        // A chat notification opens the thread before the list was ever shown: the name still reads.
        Screen.open(Intent().putExtra("chat", tom))
        Screen.until("the named thread") { Screen.shows("Back to chats") && Screen.shows("Tom Nguyen") && Screen.shows("Call Tom Nguyen") }

        // A sent text shows once: never beside its pending copy.
        Screen.type("Message", "On my way")
        Screen.tap("Send")
        Screen.until("the delivered text") {
            assertTrue("the text shows twice", Screen.texts().count { it == "On my way" } <= 1)
            model.pendingSends.isEmpty() && Screen.shows("On my way")
        }
        assertEquals(1, sends().size)

        // A blank body without a photo sends nothing.
        model.sendChat(tom, "   ", null)
        Screen.until { true }
        assertEquals(1, sends().size)

        // A photo goes as a multipart upload and shows as the image.
        model.sendChat(tom, "", Screen.picked())
        Screen.until("the photo") { sends().size == 2 }
        assertTrue(sends()[1].headers["Content-Type"]!!.startsWith("multipart/form-data"))
        Screen.until("the photo in the thread") { Screen.images() == 1 }

        // A customer call asks for the microphone and starts once it is allowed; it shows the
        // server's business line, runs through CallSession to "Connected" and ends.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO)
        Screen.tap("Call Tom Nguyen")
        Screen.until("the microphone request") { Screen.shows("Business line · 0391234567") }
        assertEquals(0, calls("hub_call_start.php"))
        // A tap on the call screen over the thread's back arrow leaves the thread open.
        Screen.touch("Back to chats")
        assertEquals(tom, model.chat)
        Screen.allow()
        Screen.until("the answered call") { Screen.shows("0:0") }
        assertEquals(1, calls("hub_call_start.php"))
        Screen.tap("End")
        Screen.until("the ended call") { Screen.shows("Call ended") }
        Screen.until("the closed call") { model.callRequest == null }
        // An End pressed while the call request is in flight opens no socket (checked at the end).
        val cancelled = CallSession(RuntimeEnvironment.getApplication(), model.chats.first { it.key == tom }, model.token!!) { _, _ -> }
        cancelled.hangUp()
        runBlocking { cancelled.start() }

        // The list shows, and a chat opens on its key.
        Screen.tap("Back to chats")
        Screen.until("the chat list") { Screen.shows("Customers") && Screen.shows("Office") }
        Screen.tap("Priya Shah")
        assertEquals(key, model.chat)
        Screen.until("the thread") { Screen.shows("the side gate is open") }
        assertEquals(1, calls("hub_call_socket.php"))
    }
}
