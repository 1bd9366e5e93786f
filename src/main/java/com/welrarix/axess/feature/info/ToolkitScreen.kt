package com.welrarix.axess.feature.info

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welrarix.axess.ui.theme.axessGrape

/**
 * A null contentDescription makes accessibility services treat this icon as decorative and skip
 * it.
 */
private val shareIconLambda: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.IosShare,
        contentDescription = null,
        modifier = Modifier.size(22.dp),
        tint = axessGrape
    )
}
