/*
 * The app's Material 3 theme, light and dark, with Fraunces for headings and Manrope for text,
 * and the shared text colours the screens read: ink for main text, muted for secondary text and
 * pill for chip and tag fills.
 */
package au.com.obvelin.rosterr

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

/**
 * Each family wraps a single bundled font resource, and the typography built in RosterrTheme
 * reuses both.
 */
val Fraunces = FontFamily(Font(R.font.fraunces))
val Manrope = FontFamily(Font(R.font.manrope))

/**
 * These are composable getters that read the current MaterialTheme scheme on every call, so they
 * follow a light or dark switch. They only work inside a composition that sits under a
 * MaterialTheme.
 */
val ink: Color @Composable get() = MaterialTheme.colorScheme.onSurface
val muted: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
val pill: Color @Composable get() = MaterialTheme.colorScheme.surfaceVariant

@Composable
fun RosterrTheme(content: @Composable () -> Unit) {
    // The system dark setting picks the palette. Both palettes set the same six roles, and every
    // other role keeps the Material 3 default for that mode. The light primary comes from blue.
    val colors = if (isSystemInDarkTheme()) darkColorScheme(
        primary = Color(0xFF7FB0F0), background = Color(0xFF121722), surface = Color(0xFF1A2030),
        onSurface = Color(0xFFF1F3F7), onSurfaceVariant = Color(0xFFAEB7C7), surfaceVariant = Color(0xFF2C3446),
    ) else lightColorScheme(
        primary = blue, background = Color(0xFFF3F5F8), surface = Color.White,
        onSurface = Color(0xFF141A26), onSurfaceVariant = Color(0xFF5E6878), surfaceVariant = Color(0xFFE3E8EF),
    )
    // Each copy keeps the default size, weight and line height and changes only the family. The
    // three heading roles get Fraunces and the six listed text roles get Manrope. Roles not named
    // here, such as headlineSmall, titleSmall or labelSmall, keep the default family.
    val base = Typography()
    val typography = Typography(
        headlineLarge = base.headlineLarge.copy(fontFamily = Fraunces),
        headlineMedium = base.headlineMedium.copy(fontFamily = Fraunces),
        titleLarge = base.titleLarge.copy(fontFamily = Fraunces),
        titleMedium = base.titleMedium.copy(fontFamily = Manrope),
        bodyLarge = base.bodyLarge.copy(fontFamily = Manrope),
        bodyMedium = base.bodyMedium.copy(fontFamily = Manrope),
        bodySmall = base.bodySmall.copy(fontFamily = Manrope),
        labelLarge = base.labelLarge.copy(fontFamily = Manrope),
        labelMedium = base.labelMedium.copy(fontFamily = Manrope),
    )
    MaterialTheme(colorScheme = colors, typography = typography, content = content)
}
