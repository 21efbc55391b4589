/*
 * Holds fixed text blocks for the main screen. The save-password, sign-out and OK labels take a
 * RowScope receiver for row-based slots such as buttons, while the password prompt title has none.
 */
package au.com.obvelin.rosterr

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMainActivity {
    internal val savePasswordLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Save Password"
        )
    }
    internal val signOutLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Sign Out"
        )
    }
    internal val okLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "OK"
        )
    }
    /**
     * This title has no receiver, so it can fill a dialog title slot.
     */
    internal val setPasswordTitle: @Composable (() -> Unit) = {
        Text(
            text = "Set your password"
        )
    }
}
