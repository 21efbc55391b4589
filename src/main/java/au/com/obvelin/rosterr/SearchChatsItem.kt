/*
 * Renders one row of a lazy search list: it takes the chat at index i, shows it through ChatRow
 * with a remembered open callback, and draws an inset divider below it.
 */
package au.com.obvelin.rosterr

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class SearchChatsItem(private val items: List<HubChat>, private val model: AppModel, private val open: (HubChat) -> Unit, private val divider: Color) { @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Indexing throws if i falls outside items, so callers must pass indices below the list's
        // size.
        val chat = items[i]
        // Keep the same click callback across recompositions unless the handler or chat changes
        val onOpen = remember(open, chat) { { open(chat) } }
        ChatRow(model, chat, onTap = onOpen)
        HorizontalDivider(Modifier.padding(start = 78.dp, end = 17.dp), color = divider, thickness = 0.8.dp)
    }
}
