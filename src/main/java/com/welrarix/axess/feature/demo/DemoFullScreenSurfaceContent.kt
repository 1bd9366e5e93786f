package com.welrarix.axess.feature.demo

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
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
