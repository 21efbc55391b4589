/*
 * Draws one chat entry of a lazy list followed by a divider line. The item at index is
 * passed to ChatRow together with the model and a ChatClick handler remembered per
 * open and chat pair.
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

private class SearchCustomerItem(
    private val items: List<HubChat>,
    private val model: AppModel,
    private val open: (HubChat) -> Unit,
    private val divider: Color,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val chat = items[index]
        ChatRow(model, chat, remember(open, chat) {
            ChatClick(open, chat)
        })
        // A divider is drawn under every entry, including the last, inset 78dp from the start and
        // 17dp from the end.
        HorizontalDivider(Modifier.padding(start = 78.dp, end = 17.dp), thickness = 0.8.dp, color = divider)
    }
}
