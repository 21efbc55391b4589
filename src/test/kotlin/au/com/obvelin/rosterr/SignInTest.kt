package au.com.obvelin.rosterr

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest : ServerTest() {
    @Test
    fun signInShowsTheJobsTab() {
        Screen.grantAll()
        Screen.launch()
        Screen.signIn("sam", "garden2026")
        Screen.until("the jobs tab") { Screen.shows("Priya Shah") && Screen.shows("Tom Nguyen") }
    }

    @Test
    fun wrongPasswordShowsTheServersError() {
        Screen.launch()
        Screen.signIn("sam", "wrong")
        Screen.until("the error") { Screen.shows("Sign In failed") && Screen.shows("Incorrect business ID, username or password.") }
        Screen.tap("OK")
        assertEquals(false, Screen.shows("Sign In failed"))
    }

    @Test
    fun passwordSetupLeadsToASecondSignIn() {
        Screen.grantAll()
        Screen.launch()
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
        Screen.until("the second sign-in") { Screen.shows("Signed in") || Screen.shows("Jobs") && !Screen.shows("Set your password") }
        assertEquals(2, server.requests.count { it.url.encodedPath.endsWith("login.php") })
    }

    @Test
    fun missingPermissionShowsItsPrompt() {
        Screen.grantAll()
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        Screen.launch()
        Screen.signIn("sam", "garden2026")
        Screen.until("the notifications prompt") { Screen.shows("Allow notifications") && Screen.shows("Check again") }
        Screen.grantAll()
        Screen.tap("Check again")
        Screen.until("the jobs tab") { Screen.shows("Priya Shah") }
    }
}
