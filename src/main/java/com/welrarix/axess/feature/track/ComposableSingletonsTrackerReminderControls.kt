package com.welrarix.axess.feature.track

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.welrarix.axess.R

/**
 * Lambdas held in an object are created once and reused across recompositions.
 */
internal object ComposableSingletonsTrackerReminderControls {
    /**
     * The RowScope receiver lets these fill a button's content slot.
     */
    val allowButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.reminders_permission_allow))
    }
    val settingsButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.reminders_permission_settings))
    }
}
