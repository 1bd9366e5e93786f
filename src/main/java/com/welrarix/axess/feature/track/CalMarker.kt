/*
 * Maps each calendar marker kind to a filled Material icon vector used to draw it.
 */
package com.welrarix.axess.feature.track

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.PriorityHigh
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Names match four CalKey constants, but neither enum references the other.
 */
enum class CalMarker(val icon: ImageVector) {
    PILL_TAKEN(Icons.Filled.Medication),
    PILL_FORGOTTEN(Icons.Filled.PriorityHigh),
    SEX(Icons.Filled.Favorite),
    PAIN(Icons.Filled.Bolt),
}
