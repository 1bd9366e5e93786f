package com.welrarix.axess.feature.security

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.welrarix.axess.R

// ─── AppLockGate ───────────────────────────────────────────────────────────

private val unlockButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.applock_unlock), fontWeight = FontWeight.SemiBold)
}
