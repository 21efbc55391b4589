package au.com.obvelin.rosterr

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A kind of work: label, icon, tint, the pattern that detects it, and an optional
 * reference image and group.
 */
data class WorkKind(
    val label: String,
    val icon: ImageVector,
    val tint: Color,
    val pattern: Regex,
    val imageUrl: String? = null,
    val group: String? = null,
    /** Marks a generic umbrella kind rather than a specific one. */
    val umbrella: Boolean = false,
)
