/*
 * Wraps content in MaterialTheme using one light colour scheme built from the palette and the
 * Inter typography. No dark or dynamic scheme is chosen here.
 */
package com.welrarix.axess.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Text on the grape primary and on the urgent error colour is white. Every other on-colour is ink
 * or muted ink, and the outline uses dark ink.
 */
private val AxessColorScheme = lightColorScheme(
    primary = axessGrape,
    onPrimary = Color.White,
    primaryContainer = axessLilacTone,
    onPrimaryContainer = axessInk,
    secondary = axessBlush,
    onSecondary = axessInk,
    secondaryContainer = axessPetal,
    onSecondaryContainer = axessInk,
    tertiary = axessRose,
    onTertiary = axessInk,
    tertiaryContainer = axessSoft,
    onTertiaryContainer = axessInk,
    background = axessPaper,
    onBackground = axessInk,
    surface = axessSurface,
    onSurface = axessInk,
    surfaceVariant = axessSoft,
    onSurfaceVariant = axessMutedInk,
    error = axessUrgent,
    onError = Color.White,
    outline = axessInk,
    outlineVariant = axessLilacTone,
)

@Composable
fun AxessTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = AxessColorScheme,
        typography = Typography,
        content = content,
    )
}
