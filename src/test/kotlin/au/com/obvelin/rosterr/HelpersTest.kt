/*
 * Robolectric tests for helpers that need no screen: per-token SessionStore folders and clear,
 * once-a-day asset caching, catalog kind labels, phone keys and display, leaderFace, and the hub
 * chat and message parsers. Downloads are counted as requests reaching the ServerTest server
 * through calls, and the last request's headers are read from server.requests.
 */
package au.com.obvelin.rosterr

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HelpersTest : ServerTest() {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun storeKeepsAccountsApartAndClearLeavesNothing() {
        val store = SessionStore(app)
        store.save("first")
        store.saveSnapshot("first", JSONObject().put("worker", "Sam"))
        File(store.root("first"), "chats.json").writeText("[]")
        // Folders are keyed by a hash of the token, so two tokens get two folders. Reading an
        // unknown token's snapshot fails inside runCatching and gives null rather than throwing.
        assertTrue(store.root("first") != store.root("second"))
        assertNull(store.snapshot("second"))
        assertEquals("Sam", store.snapshot("first")!!.getString("worker"))
        // The installation id lives in shared preferences, so a second SessionStore reads the same
        // value.
        assertEquals(store.installation(), SessionStore(app).installation())
        store.clear()
        store.save("second")
        // Here root("first") recreates an empty folder through mkdirs. That is why the next line
        // checks for the file and not the folder, building its path the way root does.
        assertNull(store.snapshot("first"))
        assertFalse(File(app.filesDir, "accounts/${sha("first").take(24)}/chats.json").exists())
        assertEquals("second", SessionStore(app).token())
    }

    @Test
    fun dailyAssetsAreFetchedOncePerDay() {
        val source = "/rosterr/api/image.php?name=logo"
        fun downloads() = calls("image.php")
        // The first daily fetch downloads once, cached returns that same file, and the request
        // carries the token as a Bearer header.
        val file = Assets.file(app, "token", source, daily = true)
        assertEquals(file, Assets.cached(app, "token", source))
        assertEquals("Bearer token", server.requests.last().headers["Authorization"])
        Assets.file(app, "token", source, daily = true)
        assertEquals(1, downloads())
        // A copy from yesterday is fetched again once the session forgets it; a non-daily one is kept.
        file.setLastModified(System.currentTimeMillis() - 26 * 3600_000L)
        Assets.clear()
        Assets.file(app, "token", source, daily = false)
        assertEquals(1, downloads())
        Assets.file(app, "token", source, daily = true)
        assertEquals(2, downloads())
    }

    @Test
    fun catalogKindsFollowEveryField() {
        // Builds a payload with one kind whose regex is \bmow. Two different labels coming back
        // unchanged show that the label is read from its own field.
        fun label(name: String) = catalogKinds(JSONObject().put("kinds", JSONArray().put(
            JSONObject().put("slug", "mow").put("pattern", "\\bmow").put("label", name))))!!.single().label
        assertEquals("Mowing", label("Mowing"))
        assertEquals("Lawn mowing", label("Lawn mowing"))
    }

    @Test
    fun phoneKeysAndDisplay() {
        // In these cases a +61 prefix becomes a leading 0 and spaces and brackets are dropped.
        // displayPhone spaces a mobile 4-3-3 and returns a bracketed landline as given.
        assertEquals("0491570156", phoneKey("+61 491 570 156"))
        assertEquals("0491570156", phoneKey("0491 570 156"))
        assertEquals("0391234567", phoneKey("(03) 9123 4567"))
        assertEquals("0491 570 156", displayPhone("+61491570156"))
        assertEquals("(03) 9123 4567", displayPhone("(03) 9123 4567"))
        // For these two inputs, only the leadership_photo.php address gains variant=face, and the
        // image.php address comes back unchanged.
        assertEquals("/rosterr/api/leadership_photo.php?id=1&variant=face", leaderFace("/rosterr/api/leadership_photo.php?id=1"))
        assertEquals("/rosterr/api/image.php", leaderFace("/rosterr/api/image.php"))
    }

    @Test
    fun parsersReadTheHubPayloads() {
        val chat = JSONObject(
            """{"key":"0491570156","name":"Priya Shah","phone":"+61491570156","today":true,
            "jobs":[{"job_id":"501","assignment_id":"9001","date":"2026-12-25","time":"09:00","service":"gardening","suburb":"Carlton","status":"offered"}],
            "last":{"id":"c1","direction":"incoming","body":"Hi","created_at":"2026-12-25T01:00:00Z","images":["/a.png"]}}""",
        ).hubChat()
        assertEquals("Priya Shah", chat.name)
        assertTrue(chat.today)
        assertEquals("9001", chat.jobs.single().assignmentId)
        val last = chat.last!!
        assertFalse(last.outgoing)
        // 2026-12-25T01:00:00Z is 1,767,225,600 s (start of 2026) plus 358 days (30,931,200 s)
        // plus 3,600 s. That gives 1,798,160,400 s, or 1798160400000 ms.
        assertEquals(1798160400000L, last.createdMs)
        assertEquals(listOf("/a.png"), last.images)
        // Given created_ms, the parser takes it as is: here 5. The state "failed" sets failed, and
        // the error text is kept.
        val sent = JSONObject("""{"id":"m2","direction":"outgoing","body":"On my way","created_ms":5,"state":"failed","error":"Busy"}""").hubMessage()
        assertTrue(sent.outgoing)
        assertEquals(5L, sent.createdMs)
        assertTrue(sent.failed)
        assertEquals("Busy", sent.error)
    }
}
