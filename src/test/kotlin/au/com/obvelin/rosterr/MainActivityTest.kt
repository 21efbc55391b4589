package au.com.obvelin.rosterr

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : ServerTest() {
    @Test
    fun startsOnSignIn() {
        Screen.launch()
        Screen.until("sign-in form") { Screen.shows("Business ID") && Screen.shows("Sign in") }
    }
}
