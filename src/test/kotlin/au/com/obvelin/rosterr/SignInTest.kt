package au.com.obvelin.rosterr

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The sign-in paths in one activity, one after another (see JobsTest on why one activity). */
@RunWith(RobolectricTestRunner::class)
class SignInTest : ServerTest() {
    @Test
    fun signInPaths() {
        Screen.grantAll()
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        Screen.launch()

        // A wrong password shows the server's error.
        Screen.signIn("sam", "wrong")
        Screen.until("the error") { Screen.shows("Sign In failed") && Screen.shows("Incorrect business ID, username or password.") }
        Screen.tap("OK")

        // Sign Out leaves the password dialog with no password set, and another account signs in.
        Screen.signIn("jo", "")
        Screen.until("the password dialog") { Screen.shows("Set your password") }
        Screen.tap("Sign Out")
        Screen.until("the closed dialog") { !Screen.shows("Set your password") }
        assertEquals(0, calls("set_initial_password.php"))
        Screen.signIn("sam", "garden2026")
        Screen.until("the other account") { Screen.model().message == "Signed in" }
        Screen.model().signOut()

        // An account without a password is asked to set one, then signs in a second time.
        Screen.signIn("jo", "")
        Screen.until("the password dialog") { Screen.shows("Set your password") }
        Screen.type("New password", "short")
        Screen.type("Confirm password", "short")
        Screen.tap("Save Password")
        Screen.until("the rule") { Screen.shows("Use at least eight characters") }
        Screen.tap("OK")
        Screen.type("New password", "newpass2026")
        Screen.type("Confirm password", "newpass2026")
        Screen.tap("Save Password")
        // A missing permission shows its prompt; once granted, the jobs tab follows.
        Screen.until("the notifications prompt") { Screen.shows("Allow notifications") && Screen.shows("Check again") }
        assertEquals(5, calls("login.php"))
        Screen.grantAll()
        Screen.tap("Check again")
        Screen.until("the jobs tab") { Screen.shows("Jobs") && Screen.shows("Profile") && !Screen.shows("Check again") }
    }
}
