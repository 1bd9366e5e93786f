package com.welrarix.axess.feature.info

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrarix.axess.R
import com.welrarix.axess.designsystem.AxessTileArt
import com.welrarix.axess.ui.theme.axessInk

/**
 * Art sits at the top and the title and description at the bottom, with the description capped at
 * three lines.
 */
private val libraryCardLambda: @Composable ColumnScope.() -> Unit = {
    AxessTileArt(R.drawable.axess_icon_library, 56.dp)
    Spacer(Modifier.weight(1f).heightIn(min = 8.dp))
    Text(
        stringResource(R.string.library_toolkit_card_title),
        fontSize = 16.sp,
        fontWeight = FontWeight.ExtraBold,
        color = axessInk
    )
    Text(
        stringResource(R.string.library_toolkit_line),
        modifier = Modifier.padding(top = 2.dp),
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        color = axessInk,
        maxLines = 3
    )
}

/**
 * Draws nothing, for a ColumnScope content slot that should stay empty.
 */
private val emptyPageLambda: @Composable ColumnScope.() -> Unit = {
}
