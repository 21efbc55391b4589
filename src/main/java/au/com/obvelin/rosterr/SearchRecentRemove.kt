/*
 * Builds a no-argument action that asks RecentSearches to drop one text, using the given context.
 */
package au.com.obvelin.rosterr

import android.content.Context
import androidx.compose.runtime.MutableState

// Removes a recent search entry and stores the updated list in the state.
internal class SearchRecentRemove(
    private val context: Context,
    private val text: String,
    private val recent: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        // Assigning a new value, not mutating the old list, lets Compose readers of this state see
        // the change and recompose.
        recent.value = RecentSearches.remove(context, text)
    }
}
