/*
 * Keeps one shared composable lambda for a row-scoped button label, drawing bold 16sp text in the
 * Manrope font family; each access returns the same instance.
 */
package au.com.obvelin.rosterr

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Suppress("ktlint")
internal object ComposableSingletonsTap {
    // Content of the "Back" button
    val backLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Back",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = Manrope
        )
    }

}
