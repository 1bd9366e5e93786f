package com.welrarix.axess.feature.info

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text

/**
 * Top-level val, so every caller gets the same lambda instance.
 */
private val doneLabelLambda: @Composable RowScope.() -> Unit = {
    Text("Done")
}

private val urgentHelpLambda: @Composable () -> Unit = {
    Text("Urgent help")
}
