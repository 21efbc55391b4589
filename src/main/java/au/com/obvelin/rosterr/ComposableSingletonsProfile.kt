/*
 * Defines top-level composable lambdas for fixed text labels, a sign-out row and a close icon, so
 * each is created once and reused wherever it is passed. Lambdas with a RowScope or ColumnScope
 * receiver can only run inside a matching Row or Column scope. The plain ones suit slots that take
 * no receiver.
 */
package au.com.obvelin.rosterr

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal val notificationSettingsText: @Composable RowScope.() -> Unit = {
    Text("Notification settings")
}

/**
 * The ColumnScope receiver is not used inside. It only limits where this row can be placed.
 */
internal val signOutRow: @Composable ColumnScope.() -> Unit = {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) comes from RowScope and gives the label all width left after the chevron,
        // which pushes the icon to the right edge.
        Text(
            "Sign Out",
            modifier = Modifier.weight(1f),
            color = muted,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold
        )
        // A null description marks the chevron as decorative, so screen readers announce only the
        // label.
        Icon(
            Icons.Outlined.ChevronRight,
            null,
            tint = muted
        )
    }
}

internal val signOutLabel: @Composable RowScope.() -> Unit = {
    Text("Sign Out")
}

internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

internal val signOutConfirmText: @Composable () -> Unit = {
    Text("Are you sure you want to sign out?")
}

internal val signOutConfirmTitle: @Composable () -> Unit = {
    Text("Are you sure?")
}

internal val leadershipPhotoCloseIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Close,
        "Close leadership photo",
        tint = Color.White
    )
}
