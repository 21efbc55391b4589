/*
 * Draws one row of a lazy chat list: the chat at the given index, a tap handler that opens it, and
 * a divider beneath every row.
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

internal class BusinessChatItem(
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
        // Remembering with open and chat as keys reuses one handler object across recompositions
        // until either changes, so ChatRow receives a stable onTap.
        val onTap = remember(open, chat) { ChatClick(open, chat) }
        ChatRow(model = model, chat = chat, onTap = onTap)
        // The divider is inset 78dp from the start and 17dp from the end, and is drawn under every
        // row, the last included.
        HorizontalDivider(
            modifier = Modifier.padding(start = 78.dp, end = 17.dp),
            thickness = 0.8.dp,
            color = divider,
        )
    }
}
