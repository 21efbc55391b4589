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

internal object ComposableSingletonsJobs {
    internal val cancelLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Cancel"
        )
    }
    /**
     * Title shared by the start-job confirmation; it asks without naming the action, so the button
     * and message blocks carry the meaning.
     */
    internal val startConfirmTitle: @Composable (() -> Unit) = {
        Text(
            text = "Are you sure?"
        )
    }
    internal val startJobLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Start job"
        )
    }
    /**
     * Only displays the warning about the timer; starting it happens in whatever handles the
     * confirm button.
     */
    internal val startConfirmText: @Composable (() -> Unit) = {
        Text(
            text = "Confirm you are on site and ready to begin. Starting the job will start its timer."
        )
    }
    /**
     * The white tint is fixed rather than taken from the theme. The content description gives
     * accessibility services a label for an image-only control.
     */
    internal val deletePhotoIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.Delete,
            contentDescription = "Delete photo",
            tint = Color.White
        )
    }
    internal val closePhotoIcon: @Composable (() -> Unit) = {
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
    internal val previousPhotoIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.ChevronLeft,
            contentDescription = "Previous photo",
            tint = Color.White
        )
    }
    internal val nextPhotoIcon: @Composable (() -> Unit) = {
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
    internal val deleteLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Delete"
        )
    }
    internal val deleteCancelLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Cancel"
        )
    }
    /**
     * The title and message state that the photo is removed from the job, but the removal itself
     * is outside these blocks.
     */
    internal val deleteConfirmTitle: @Composable (() -> Unit) = {
        Text(
            text = "Delete image?"
        )
    }
    internal val deleteConfirmText: @Composable (() -> Unit) = {
        Text(
            text = "This photo will be removed from the job."
        )
    }
}
