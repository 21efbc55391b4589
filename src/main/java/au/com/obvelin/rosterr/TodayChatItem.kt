/*
 * Draws one chat row with a tap handler that opens the chat, and a divider under every row except
 * one equal to the last entry of todays. The check uses equals, so any chat equal to that entry
 * also gets no divider. todays must not be empty, because last() throws on an empty list.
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

internal class TodayChatItem(
    private val items: List<HubChat>,
    private val model: AppModel,
    private val open: (HubChat) -> Unit,
    private val todays: List<HubChat>,
    private val divider: Color,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val chat = items[index]
        // Keyed on open and chat, so the same handler survives recomposition until either changes.
        val onTap = remember(open, chat) { TodayChatClick(open, chat) }
        ChatRow(model = model, chat = chat, onTap = onTap)
        // No divider below the last of today's chats.
        if (chat != todays.last()) HorizontalDivider(
            modifier = Modifier.padding(start = 78.dp, end = 17.dp),
            thickness = 0.8.dp,
            color = divider,
        )
    }
}
