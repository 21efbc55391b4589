/*
 * Keeps one reusable RowScope Compose block that shows the text Close, for row-based slots.
 */
package au.com.obvelin.rosterr

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsDocumentActivity {
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Close")
    }
}
