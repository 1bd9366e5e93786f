/*
 * Renders the prep tracker's opening block, with a large icon, a headline and intro text stacked
 * in one left-aligned column. It also wraps caller content in a pressable card whose tone is fixed
 * to white.
 */
package com.welrarix.axess.feature.track

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrarix.axess.R
import com.welrarix.axess.designsystem.AxessHeadline
import com.welrarix.axess.designsystem.AxessPressCard
import com.welrarix.axess.designsystem.AxessTone
import com.welrarix.axess.designsystem.HeadlineSize
import com.welrarix.axess.ui.theme.axessInk

// This file holds a slice of the PrepTrackerScreen top-level functions: the prep header
// and a tappable card wrapper.

// ---- Header + intro (no heading-action buttons) -------------------------------

@Composable
internal fun PrepHeader(
) {
    Column(horizontalAlignment = Alignment.Start) {
        // Padding comes before size in the chain, so the drawn icon stays 112dp while the 8dp gap
        // below adds to it, taking 120dp of height in all.
        Image(
            painter = painterResource(R.drawable.axess_icon_prep),
            contentDescription = null,
            modifier = Modifier
                .padding(bottom = 8.dp)
                .size(112.dp),
        )
        AxessHeadline(stringResource(R.string.prep_title), size = HeadlineSize.MD)
        // The 8dp top padding spaces the intro from the headline, just as the icon's bottom
        // padding spaces the headline from the icon.
        Text(
            text = stringResource(R.string.prep_intro),
            color = axessInk,
            fontSize = 16.sp,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}

// ---- Reusable card wrapper ----------------------------------------------------

@Composable
internal fun AxessCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Callers can pass only a modifier and content; the tone is always WHITE here.
    AxessPressCard(modifier = modifier, tone = AxessTone.WHITE) { content() }
}
