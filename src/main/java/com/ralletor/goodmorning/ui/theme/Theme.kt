/*
 * Picks a light or dark Material 3 color scheme from darkTheme, which defaults to the system
 * setting. After composition it tints the hosting Activity's status bar to match that scheme. It
 * then wraps content in MaterialTheme with appTypography.
 */
package com.ralletor.goodmorning.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

private val LightColorScheme = lightColorScheme(
    primary = xmlPrimary,
    onPrimary = white01,
    secondary = lightBlue600,
    onSecondary = white01,
    background = xmlBackground,
    onBackground = xmlBlack,
    surface = white01,
    onSurface = xmlBlack,
)

private val DarkColorScheme = darkColorScheme(
    primary = lightBlue200,
    onPrimary = xmlBlack,
    secondary = lightBlue200,
    onSecondary = xmlBlack,
    background = xmlBlack,
    onBackground = white01,
    surface = xmlBlack,
    onSurface = white01,
)

@Composable
fun RoutineryTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme
    val view = LocalView.current
    // Edit mode means a tooling preview, which has no real Activity window, so the window code
    // below is skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so a change of darkTheme recolours
        // the status bar on the next pass.
        SideEffect {
            val window = (view.context as Activity).window
            // The status bar takes the active scheme's primary color, converted to an ARGB int for
            // the platform window API.
            window.statusBarColor = colorScheme.primary.toArgb()
            // The light-status-bar appearance flag follows darkTheme, so it is true only while the
            // dark scheme is active.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = darkTheme
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = appTypography,
        content = content
    )
}
