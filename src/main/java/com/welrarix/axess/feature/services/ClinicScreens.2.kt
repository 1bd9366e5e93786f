package com.welrarix.axess.feature.services

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.welrarix.axess.R
import com.welrarix.axess.designsystem.AxessBullets

/** Section slot showing the "For You" tag. */
internal val forYouTagSlot: @Composable RowScope.() -> Unit = { ForYouTag() }

/** Bullet list of the offered services. */
internal val servicesBulletsSlot: @Composable ColumnScope.() -> Unit = {
    AxessBullets(listOf(
        R.string.services_sti, R.string.services_contraception, R.string.services_ec,
        R.string.services_prep, R.string.services_youth, R.string.services_butterfly,
    ).map { stringResource(it) })
}
