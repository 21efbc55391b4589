/*
 * The README's start command: starts the stand-in server and MainActivity under Robolectric, signs
 * in with a seed account and prints what each tab shows. Left out of the test run (see pom.xml).
 */
package au.com.obvelin.rosterr

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp : ServerTest() {
    @Test
    fun run() {
        Screen.grantAll()
        Screen.launch()
        println("Sign-in screen: ${Screen.texts()}")
        Screen.signIn("sam", "garden2026")
        Screen.until("the jobs tab") { Screen.shows("Priya Shah") }
        println("Jobs tab: ${Screen.texts()}")
        Screen.tap("Chats")
        Screen.until("the chats tab") { Screen.shows("Customers") }
        println("Chats tab: ${Screen.texts()}")
        Screen.tap("Profile")
        Screen.until("the profile tab") { Screen.shows("Sam Rivers") }
        println("Profile tab: ${Screen.texts()}")
    }
}
