/*
 * Holds one top-level composable lambda that draws a white outlined close icon labelled "Close
 * photo" for screen readers.
 */
package au.com.obvelin.rosterr

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val photoCloseIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Close,
        "Close photo",
        tint = Color.White
    )
}
