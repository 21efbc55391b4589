/*
 * Renders the chat at an index as a tappable row that opens it, followed by a divider under every
 * row.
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

internal class OtherChatItem(
    private val items: List<HubChat>,
    private val model: AppModel,
    private val open: (HubChat) -> Unit,
    private val divider: Color,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val chat = items[index]
        // Remembered against open and chat, so recomposition reuses the handler until either input
        // changes.
        val onTap = remember(open, chat) { OtherChatClick(open, chat) }
        ChatRow(model = model, chat = chat, onTap = onTap)
        // The divider is inset 78dp at the start and 17dp at the end, and is 0.8dp thick.
        HorizontalDivider(
            modifier = Modifier.padding(start = 78.dp, end = 17.dp),
            thickness = 0.8.dp,
            color = divider,
        )
    }
}
