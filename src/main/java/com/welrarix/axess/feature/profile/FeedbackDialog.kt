/*
 * Shows an alert dialog that collects an optional one-to-five star rating and a free-text comment,
 * sends them through Network.appApi.submitFeedback and then switches to a thank-you view. Five
 * remembered state values drive everything: rating and comment feed the request, submitting and
 * the entered values decide whether Send is enabled, submitted swaps both the body and the
 * buttons, and error holds the failure message. Send launches the network call in the
 * composition's coroutine scope, wraps it in runCatching, and on success marks the dialog
 * submitted and records an analytics event.
 */
package com.welrarix.axess.feature.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrarix.axess.R
import com.welrarix.axess.core.analytics.Analytics
import com.welrarix.axess.core.analytics.AnalyticsEvent
import com.welrarix.axess.core.network.FeedbackRequest
import com.welrarix.axess.core.network.Network
import com.welrarix.axess.designsystem.AxessBrandHeader
import com.welrarix.axess.ui.theme.axessPurple
import com.welrarix.axess.ui.theme.axessTextPrimary

import kotlinx.coroutines.launch

/** A dialog for feedback (rating + comment) or issue reports. */
@Composable
fun FeedbackDialog(
    mode: FeedbackMode,
    region: String?,
    ageGroup: String?,
    onDismiss: () -> Unit,
) {
    // This scope is cancelled when the dialog leaves composition, so an in-flight submission stops
    // if the dialog goes away.
    val scope = rememberCoroutineScope()

    // Zero means no stars chosen; the stars set it to 1 through 5.
    var rating by remember { mutableIntStateOf(0) }
    var comment by remember { mutableStateOf("") }
    // While true, canSubmit is false, so Send cannot start a second request before the first
    // returns.
    var submitting by remember { mutableStateOf(false) }
    var submitted by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Read here because the failure message is built inside the coroutine, where the composable
    // stringResource cannot be called.
    val context = LocalContext.current
    // Example: rating 0 with comment "   " gives false; rating 3 with an empty comment gives true.
    // When the dialog opens in issue mode no stars are shown, so only a non-blank comment enables
    // Send.
    val canSubmit = !submitting && (rating > 0 || comment.isNotBlank())

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Column {
                AxessBrandHeader(embedded = true)
                Text(stringResource(mode.titleRes))
            }
        },
        text = {
            if (submitted) {
                // Replaces the whole form once a send has succeeded.
                Text(stringResource(R.string.feedback_thanks), color = axessPurple)
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        stringResource(mode.promptRes),
                        color = axessTextPrimary.copy(alpha = 0.7f),
                        fontSize = 14.sp,
                    )

                    // Stars are only shown in feedback mode.
                    if (mode == FeedbackMode.FEEDBACK) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            (1..5).forEach { value ->
                                val filled = value <= rating
                                // Stars up to the current rating are filled, so rating 3 fills
                                // stars 1 to 3. Tapping the star that equals the rating clears it
                                // to 0, while tapping 5 sets it to 5.
                                Icon(
                                    imageVector = if (filled) Icons.Filled.Star else Icons.Outlined.StarBorder,
                                    contentDescription = "$value star",
                                    modifier = Modifier.clickable { rating = if (rating == value) 0 else value },
                                    tint = if (filled) axessPurple else
                                        axessTextPrimary.copy(alpha = 0.4f),
                                )
                            }
                        }
                    }

                    // The comment is kept as typed and is only trimmed when the request is built.
                    OutlinedTextField(
                        value = comment,
                        onValueChange = { comment = it },
                        label = {
                            Text(
                                stringResource(
                                    if (mode == FeedbackMode.ISSUE) R.string.feedback_what_happened
                                    else R.string.feedback_comments
                                )
                            )
                        },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
                        minLines = 3,
                    )

                    // Shown only after a failed send and cleared when the next attempt starts.
                    error?.let { Text(it, color = axessPurple, fontSize = 12.sp) }

                    Text(
                        stringResource(R.string.feedback_anonymous),
                        color = axessTextPrimary.copy(alpha = 0.6f),
                        fontSize = 12.sp,
                    )
                }
            }
        },
        confirmButton = {
            if (submitted) {
                // Done only calls onDismiss and leaves the dialog's state unchanged.
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_done)) }
            } else {
                // Setting submitting first turns canSubmit false, which disables this button until
                // the coroutine finishes.
                TextButton(
                    enabled = canSubmit,
                    onClick = {
                        submitting = true
                        error = null
                        scope.launch {
                            // Any exception from the call becomes a failed result rather than
                            // escaping the coroutine.
                            val result = runCatching {
                                // A zero rating, or any rating outside feedback mode, is sent as
                                // null. Null region and age group are sent as empty strings.
                                Network.appApi.submitFeedback(
                                    FeedbackRequest(
                                        rating = rating.takeIf { it > 0 && mode == FeedbackMode.FEEDBACK },
                                        comment = comment.trim(),
                                        isIssue = mode.isIssue,
                                        region = region.orEmpty(),
                                        ageGroup = ageGroup.orEmpty(),
                                        appVersion = "1.1.0 (20)",
                                    )
                                )
                            }
                            // Reset before the outcome is handled, so after a failure the button
                            // is enabled again for a retry with the same input.
                            submitting = false
                            result
                                .onSuccess {
                                    submitted = true
                                    // The event is tracked only after a successful send and
                                    // records whether it was an issue report.
                                    Analytics.track(AnalyticsEvent.FeedbackSubmitted(mode.isIssue))
                                }
                                .onFailure { error = context.getString(R.string.feedback_couldnt_send) }
                        }
                    },
                ) { Text(stringResource(R.string.action_send)) }
            }
        },
        dismissButton = {
            if (!submitted) {
                // Cancel is hidden after a successful send, which leaves Done as the only button.
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) }
            }
        },
    )
}
