package com.welrarix.axess.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Every on* colour is Ink or white, so text stays dark on light containers. outline uses full Ink
 * rather than a muted tone.
 */
private val AxessColorScheme = lightColorScheme(
    primary = AxessGrape,
    onPrimary = Color.White,
    primaryContainer = AxessLilacTone,
    onPrimaryContainer = AxessInk,
    secondary = AxessBlush,
    onSecondary = AxessInk,
    secondaryContainer = AxessPetal,
    onSecondaryContainer = AxessInk,
    tertiary = AxessRose,
    onTertiary = AxessInk,
    tertiaryContainer = AxessSoft,
    onTertiaryContainer = AxessInk,
    background = AxessPaper,
    onBackground = AxessInk,
    surface = AxessSurface,
    onSurface = AxessInk,
    surfaceVariant = AxessSoft,
    onSurfaceVariant = AxessMutedInk,
    error = AxessUrgent,
    onError = Color.White,
    outline = AxessInk,
    outlineVariant = AxessLilacTone,
)

/**
 * This always applies the light scheme. There is no dark or dynamic variant, so the system dark
 * mode leaves colours unchanged.
 */
@Composable
fun AxessTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = AxessColorScheme,
        typography = Typography,
        content = content,
    )
}
