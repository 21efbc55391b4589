/*
 * Launches the app fresh with every permission granted and checks that it opens on the sign-in
 * form, then shows the jobs tab's offers after the seed worker signs in.
 */
package au.com.obvelin.rosterr

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : ServerTest() {
    @Test
    fun startsOnSignInThenShowsTheJobsTab() {
        Screen.grantAll()
        Screen.launch()
        Screen.until("sign-in form") { Screen.shows("Business ID") && Screen.shows("Sign in") }
        Screen.signIn("sam", "garden2026")
        Screen.until("the jobs tab") { Screen.shows("New offers") && Screen.shows("Priya Shah") }
    }
}
