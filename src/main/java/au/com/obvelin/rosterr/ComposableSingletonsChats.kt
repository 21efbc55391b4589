/*
 * Holds fixed Compose content blocks for the chats screens, each kept once as an object property
 * so callers reuse the same lambda rather than building a new one. Most are LazyItemScope
 * extensions meant as lazy list items: section titles, a subtitle, an empty-state row and a
 * loading spinner. Two plain lambdas draw back-arrow icons.
 */
package au.com.obvelin.rosterr

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsChats {
    internal val businessTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Business")
    }

    // Centered loading spinner shown while the list is loading
    internal val loadingSpinner: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(all = 28.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The 26.dp spinner sits inside 28.dp padding on every side, so this item takes about
            // 82.dp of height (28 + 26 + 28).
            CircularProgressIndicator(
                modifier = Modifier.size(26.dp),
                strokeWidth = 2.5.dp,
            )
        }
    }

    internal val customersTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Customers")
    }

    internal val todaysCustomersTitle: @Composable LazyItemScope.() -> Unit = {
        SubTitle("Today's customers")
    }

    /**
     * The 18.dp horizontal padding indents the empty-state message from the list edges.
     */
    internal val noCustomersRow: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.padding(horizontal = 18.dp),
        ) {
            EmptyRow("Customers from your jobs show here")
        }
    }

    /**
     * The mirrored arrow flips for right-to-left layouts, and "Close search" is what screen
     * readers announce.
     */
    internal val closeSearchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "Close search",
            tint = ink,
        )
    }

    internal val recentSearchesTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Recent searches")
    }

    /**
     * Repeats the Business title of the first block as a separate value.
     */
    internal val searchBusinessTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Business")
    }

    internal val searchCustomersTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Customers")
    }

    /**
     * Same icon as the search one, but announced as "Back to chats".
     */
    internal val backToChatsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "Back to chats",
            tint = ink,
        )
    }
}
