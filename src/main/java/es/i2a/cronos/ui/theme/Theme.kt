/*
 * Provides the app's Compose theme. A fixed light scheme sets only primary, its container and
 * secondary, and every other colour keeps Material 3's light defaults. MaterialTheme applies the
 * scheme to the content it wraps.
 */
package es.i2a.cronos.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The app's colours (colors.xml: purple_500, purple_700, teal_200) as a Material 3 scheme.
 */
private val CronosColorScheme = lightColorScheme(
    primary = Color(0xFF6200EE),
    primaryContainer = Color(0xFF3700B3),
    secondary = Color(0xFF03DAC5)
)

/**
 * Wraps Compose content in MaterialTheme with the app's colours.
 */
@Composable
fun CronosTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = CronosColorScheme, content = content)
}
