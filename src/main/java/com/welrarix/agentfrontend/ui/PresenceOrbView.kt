/*
 * Draws the agent presence orb as a circular radial gradient whose scale pulses only while the
 * agent is active and motion is allowed.
 */
package com.welrarix.agentfrontend.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.Dp

/**
 * The agent's presence: a round orb in the theme's primary colours that breathes while
 * [isActive], unless [reduceMotion] keeps it still (then it is only brighter when active).
 */
@Composable
fun PresenceOrbView(isActive: Boolean, size: Dp, reduceMotion: Boolean) {
    // The scale runs from 0.85 to 1 over 900ms and back again, so one full breath takes 1.8s.
    // Otherwise it stays at 1.
    val pulse = if (isActive && !reduceMotion) {
        rememberInfiniteTransition(label = "orb").animateFloat(
            initialValue = 0.85f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
            label = "orbScale",
        ).value
    } else 1f
    val colors = MaterialTheme.colorScheme
    // The scale applies only when drawing, so the orb keeps its full size in layout. The centre
    // fades from primary, at full or 60% opacity, to tertiary at 40%.
    Box(
        Modifier
            .size(size)
            .scale(pulse)
            .background(
                Brush.radialGradient(
                    listOf(colors.primary.copy(alpha = if (isActive) 1f else 0.6f), colors.tertiary.copy(alpha = 0.4f)),
                ),
                CircleShape,
            ),
    )
}
