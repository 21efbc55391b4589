/*
 * Provides top-level composable lambdas for moving between days. Left and right chevrons carry
 * spoken descriptions and share the muted tint, and short text labels need a RowScope receiver.
 */
package au.com.obvelin.rosterr

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val previousDayIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.ChevronLeft,
        "Previous day",
        tint = muted
    )
}

internal val nextDayIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.ChevronRight,
        "Next day",
        tint = muted
    )
}

/**
 * The explicit 12.sp overrides the font size of the surrounding text style.
 */
internal val todayLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Today",
        fontSize = 12.sp
    )
}

internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text("Close")
}
