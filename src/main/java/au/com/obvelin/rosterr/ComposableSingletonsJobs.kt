/*
 * Holds fixed, input-free composable blocks used by the job screens. They cover the start-job
 * confirmation dialog, the delete-image dialog, and four white icons for a photo viewer (delete,
 * close, previous and next). Blocks typed with a RowScope receiver can only be invoked inside a
 * row scope, which fits row-based slots such as dialog buttons. The others have no receiver and
 * suit title, text or icon slots. Each value is built once when the object is first used and is
 * then reused by every caller.
 */
package au.com.obvelin.rosterr

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object `ComposableSingletons$JobsKt` {
    internal val `lambda$_705618400`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Cancel"
        )
    }
    /**
     * Title shared by the start-job confirmation; it asks without naming the action, so the button
     * and message blocks carry the meaning.
     */
    internal val `lambda$_1671412443`: @Composable (() -> Unit) = {
        Text(
            text = "Are you sure?"
        )
    }
    internal val `lambda$978206`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Start job"
        )
    }
    /**
     * Only displays the warning about the timer; starting it happens in whatever handles the
     * confirm button.
     */
    internal val `lambda$122772902`: @Composable (() -> Unit) = {
        Text(
            text = "Confirm you are on site and ready to begin. Starting the job will start its timer."
        )
    }
    /**
     * The white tint is fixed rather than taken from the theme. The content description gives
     * accessibility services a label for an image-only control.
     */
    internal val `lambda$191634925`: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.Delete,
            contentDescription = "Delete photo",
            tint = Color.White
        )
    }
    internal val `lambda$863298834`: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = "Close photo",
            tint = Color.White
        )
    }
    /**
     * Previous and next use chevron icons, and their descriptions describe the direction of
     * navigation.
     */
    internal val `lambda$_530429907`: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.ChevronLeft,
            contentDescription = "Previous photo",
            tint = Color.White
        )
    }
    internal val `lambda$1676019236`: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.ChevronRight,
            contentDescription = "Next photo",
            tint = Color.White
        )
    }
    /**
     * This Delete and Cancel pair serves the delete-image dialog and is kept separate from the
     * earlier Cancel block, although both show identical text.
     */
    internal val `lambda$_1853443648`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Delete"
        )
    }
    internal val `lambda$_1344664834`: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Cancel"
        )
    }
    /**
     * The title and message state that the photo is removed from the job, but the removal itself
     * is outside these blocks.
     */
    internal val `lambda$1113378201`: @Composable (() -> Unit) = {
        Text(
            text = "Delete image?"
        )
    }
    internal val `lambda$1367767608`: @Composable (() -> Unit) = {
        Text(
            text = "This photo will be removed from the job."
        )
    }
}
