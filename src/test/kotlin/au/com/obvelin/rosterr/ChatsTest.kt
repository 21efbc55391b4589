package au.com.obvelin.rosterr

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chats tab in one activity (see JobsTest on why one activity). */
@RunWith(RobolectricTestRunner::class)
class ChatsTest : ServerTest() {
    private val key = "0491570156"

    private fun sends() = server.requests.filter { it.url.encodedPath.endsWith("hub_chat_send.php") }

    @Test
    fun chatsRunThroughTheServer() {
        val model = Screen.signedIn()

        // The list loads and a chat opens on its key.
        Screen.tap("Chats")
        Screen.until("the chat list") { Screen.shows("Customers") && Screen.shows("Office") }
        Screen.tap("Priya Shah")
        assertEquals(key, model.chat)
        Screen.until("the thread") { Screen.shows("Back to chats") && Screen.shows("the side gate is open") }

        // A text is sent and appears after a reload.
        model.sendChat(key, "On my way", null)
        Screen.until("the sent text") { sends().size == 1 }
        model.loadChat(key)
        Screen.until("the reloaded thread") { model.chatMessages[key].orEmpty().any { it.body == "On my way" && it.outgoing } }

        // A blank body without a photo sends nothing.
        model.sendChat(key, "   ", null)
        Screen.until { true }
        assertEquals(1, sends().size)

        // A photo goes as a multipart upload.
        model.sendChat(key, "", Screen.picked())
        Screen.until("the photo") { sends().size == 2 }
        assertTrue(sends()[1].headers["Content-Type"]!!.startsWith("multipart/form-data"))
        Screen.until("the photo in the thread") { model.chatMessages[key].orEmpty().any { it.images.isNotEmpty() } }

        // A customer call runs through CallSession to "Connected" and ends.
        model.startCall(model.chats.first { it.key == key })
        Screen.until("the answered call") { model.callRequest != null && Screen.shows("0:0") }
        Screen.tap("End")
        Screen.until("the ended call") { Screen.shows("Call ended") }
    }
}
