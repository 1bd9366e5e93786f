package com.welrarix.axess.feature.demo

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrarix.axess.designsystem.LocalTabBarInset
import com.welrarix.axess.ui.theme.axessPaper
import com.welrarix.axess.ui.theme.axessPurple

@Composable
private fun CloseIconContent() {
    // This literal description is what screen readers announce for the icon.
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "Close",
        tint = axessPurple,
    )
}

/**
 * A prompt the demo raises (the chatbot, the symptom checker) on a paper surface over the whole
 * app, with a close button in its top-right corner that calls [onClose]. It covers the tab bar, so
 * its content gets no tab-bar inset.
 */
@Composable
internal fun DemoFullScreenSurface(onClose: () -> Unit, content: @Composable () -> Unit) {
    Surface(modifier = Modifier.fillMaxSize(), color = axessPaper) {
        Box(Modifier.fillMaxSize()) {
            CompositionLocalProvider(LocalTabBarInset provides 0.dp) { content() }
            IconButton(onClick = onClose, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)) { CloseIconContent() }
        }
    }
}
