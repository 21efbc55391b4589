/*
 * Draws one row in a lazy list of recent search strings, taking the string at the given index from
 * a shared items list. Tapping the row passes that string to onQuery through a SearchQuery. A
 * separate 44dp close target builds a SearchRecentRemove from the context, the string and the
 * recent state. Each click handler is remembered against its own inputs, so it is rebuilt only
 * when those inputs change between recompositions.
 */
package au.com.obvelin.rosterr

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class RecentSearchItem(
    private val items: List<String>,
    private val onQuery: (String) -> Unit,
    private val context: Context,
    private val recent: MutableState<List<String>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must be inside the bounds of items.
        val query = items[index]
        Row(
            Modifier
                .fillMaxWidth()
                .noRippleClickable(onClick = remember(onQuery, query) {
                    SearchQuery(onQuery, query)
                })
                .padding(start = 17.dp, end = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Outlined.History,
                contentDescription = null,
                tint = muted,
                modifier = Modifier.size(20.dp),
            )
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text whatever width is left after the icon, the spacer and the
            // close box, so a long query ends in an ellipsis on a single line.
            Text(
                query,
                color = ink,
                fontSize = 15.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 13.dp),
            )
            // The box is 44dp while the close icon inside is only 18dp, which gives the delete
            // action a larger tap area than its icon.
            Box(
                Modifier
                    .size(44.dp)
                    .noRippleClickable(onClick = remember(context, query) {
                        // The recent state is handed over with the context and the string; recent
                        // is not a remember key, so only a change in context or query rebuilds this
                        // handler.
                        SearchRecentRemove(context, query, recent)
                    }),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Outlined.Close,
                    contentDescription = "Delete recent search $query",
                    tint = muted,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
    }
}
