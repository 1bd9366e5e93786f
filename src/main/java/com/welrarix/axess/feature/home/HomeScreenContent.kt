package com.welrarix.axess.feature.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.welrarix.axess.R
import com.welrarix.axess.designsystem.AxessKicker
import com.welrarix.axess.feature.track.BodyText
import com.welrarix.axess.feature.track.CardTitle

/**
 * These ColumnScope extensions can only be called inside a Column, which supplies the stacking of
 * their lines.
 */
@Composable
private fun ColumnScope.UrgentNoteContent() {
    // The urgent note has no title above it, so its text has no top padding.
    BodyText(text = stringResource(R.string.home_urgent_note), size = 14)
}

@Composable
private fun ColumnScope.ProtectedContent() {
    // Only this card puts a Kicker above its title.
    AxessKicker(text = stringResource(R.string.home_protected))
    CardTitle(text = stringResource(R.string.home_protected_title))
    // 4.dp top padding separates body from title; the same spacing and size 14 repeat in every
    // card below.
    BodyText(
        text = stringResource(R.string.home_protected_line),
        modifier = Modifier.padding(top = 4.dp),
        size = 14,
    )
}

@Composable
private fun ColumnScope.AreYouProtectedContent() {
    CardTitle(text = stringResource(R.string.home_are_you_protected))
    BodyText(
        text = stringResource(R.string.home_are_you_protected_line),
        modifier = Modifier.padding(top = 4.dp),
        size = 14,
    )
}

@Composable
private fun ColumnScope.NeedToKnowsContent() {
    CardTitle(text = stringResource(R.string.home_need_to_knows))
    BodyText(
        text = stringResource(R.string.home_need_to_knows_line),
        modifier = Modifier.padding(top = 4.dp),
        size = 14,
    )
}

@Composable
private fun ColumnScope.WhichMethodContent() {
    CardTitle(text = stringResource(R.string.home_which_method))
    BodyText(
        text = stringResource(R.string.home_which_method_line),
        modifier = Modifier.padding(top = 4.dp),
        size = 14,
    )
}

@Composable
private fun ColumnScope.YouthContent() {
    CardTitle(text = stringResource(R.string.home_youth_title))
    BodyText(
        text = stringResource(R.string.home_youth_line),
        modifier = Modifier.padding(top = 4.dp),
        size = 14,
    )
}
