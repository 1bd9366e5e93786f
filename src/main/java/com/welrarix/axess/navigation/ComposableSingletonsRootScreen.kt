/*
 * Holds ready-made Compose content lambdas: screen bodies that mostly call one feature screen with
 * no arguments, text labels for buttons and a feedback prompt, and a round badge icon. Each is a
 * val set once when the object is first touched, so every reader gets the same lambda instance.
 * Nothing is shared between them beyond their theme colours and string resources. Their only
 * condition is that they run inside composition, since they call composable functions.
 */
package com.welrarix.axess.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.welrarix.axess.R
import com.welrarix.axess.core.di.rememberPrepTrackerViewModel
import com.welrarix.axess.feature.info.GuidesScreen
import com.welrarix.axess.feature.info.ToolkitScreen
import com.welrarix.axess.feature.info.ToolkitShareButton
import com.welrarix.axess.feature.profile.NotificationDebugScreen
import com.welrarix.axess.feature.support.ContactsScreen
import com.welrarix.axess.feature.track.CalendarScreen
import com.welrarix.axess.feature.track.ContraceptionScreen
import com.welrarix.axess.feature.track.DiaryScreen
import com.welrarix.axess.feature.track.PrepTrackerScreen
import com.welrarix.axess.feature.welcome.PrivacyScreen
import com.welrarix.axess.ui.theme.axessGrape
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessLilacTone

/**
 * Composable lambdas used by [RootScreen] that capture nothing, held once as shared instances.
 */
internal object ComposableSingletonsRootScreen {
    val privacyScreenContent: @Composable () -> Unit = { PrivacyScreen() }

    val notificationDebugContent: @Composable () -> Unit = { NotificationDebugScreen() }

    val calendarContent: @Composable () -> Unit = { CalendarScreen() }

    val contraceptionContent: @Composable () -> Unit = { ContraceptionScreen() }

    val diaryContent: @Composable () -> Unit = { DiaryScreen() }

    val guidesContent: @Composable () -> Unit = { GuidesScreen() }

    val contactsContent: @Composable () -> Unit = { ContactsScreen() }

    val toolkitContent: @Composable () -> Unit = { ToolkitScreen() }

    val toolkitShareButtonContent: @Composable () -> Unit = { ToolkitShareButton() }

    /**
     * The view model comes from rememberPrepTrackerViewModel, which is called inside the lambda.
     * It is therefore obtained each time this content composes, not captured when the object is
     * built.
     */
    val prepTrackerContent: @Composable () -> Unit = {
        PrepTrackerScreen(rememberPrepTrackerViewModel())
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so this label and the
     * other RowScope labels can be passed straight in as button content.
     */
    val retryLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.feedback_retry)) }

    val feedbackPromptTitle: @Composable () -> Unit = { Text(stringResource(R.string.feedback_prompt_title)) }

    val feedbackPromptMessage: @Composable () -> Unit = { Text(stringResource(R.string.feedback_prompt_message)) }

    /**
     * This label is tinted axessGrape, whereas retryLabel and notNowLabel keep Text's default
     * colour.
     */
    val giveFeedbackLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.action_give_feedback),
            color = axessGrape,
        )
    }

    val notNowLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.action_not_now)) }

    /**
     * The result is a 36dp circle. Clip comes before background, so the lilac fill is limited to
     * the circle, and the 2dp ink border is drawn with the same CircleShape.
     */
    val verifiedBadge: @Composable () -> Unit = {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(axessLilacTone)
                .border(2.dp, axessInk, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // At 20dp and centred in the 36dp box, the icon leaves an 8dp margin on each side. The
            // null contentDescription marks it as decorative for accessibility services.
            Icon(
                imageVector = Icons.Outlined.VerifiedUser,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = axessInk,
            )
        }
    }

    /**
     * This label uses the same grape tint as giveFeedbackLabel.
     */
    val goBackLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Go back",
            color = axessGrape,
        )
    }
}
