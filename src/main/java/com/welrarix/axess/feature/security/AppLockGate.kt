/*
 * Wraps the app's content in a lock gate driven by AppLock.locked. While the app is locked, the
 * content stays composed but loses its semantics and is covered by LockedScreen, which swallows
 * touches. The Unlock button finds the hosting FragmentActivity from the composition's context. It
 * then calls AppLock.authenticate with the prompt title and subtitle and a callback that calls
 * AppLock.unlock, and once locked turns false the gate recomposes without the cover.
 */
package com.welrarix.axess.feature.security

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrarix.axess.R
import com.welrarix.axess.core.security.AppLock
import com.welrarix.axess.core.security.findFragmentActivity
import com.welrarix.axess.ui.theme.axessGrape
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessMutedInk
import com.welrarix.axess.ui.theme.axessPaper

// ─── AppLockGate ───────────────────────────────────────────────────────────

private val unlockButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.applock_unlock), fontWeight = FontWeight.SemiBold)
}

/**
 * Shows [content], covered by the locked screen while [AppLock.locked]. The content stays
 * composed underneath (so navigation and form state survive a lock) but is hidden from
 * accessibility services and takes no touches; Unlock asks the device to authenticate.
 */
@Composable
fun AppLockGate(content: @Composable () -> Unit) {
    // Re-reads the lock flag whenever AppLock.locked emits, collecting only while the lifecycle is
    // at least STARTED, so the gate recomposes on each lock change.
    val locked by AppLock.locked.collectAsStateWithLifecycle()
    Box(Modifier.fillMaxSize()) {
        // Only the modifier depends on locked, so the content keeps the same place in the
        // composition and its state is not reset; the empty clearAndSetSemantics block drops every
        // semantics node beneath it.
        Box(if (locked) Modifier.clearAndSetSemantics { } else Modifier) { content() }
        // Declared after the content, so the Box draws it on top.
        if (locked) LockedScreen()
    }
}

/** The full-screen cover shown while the app is locked. */
@Composable
private fun LockedScreen() {
    val context = LocalContext.current
    // The prompt strings are resolved here during composition because stringResource cannot be
    // called from inside the onClick lambda.
    val title = stringResource(R.string.applock_prompt_title)
    val subtitle = stringResource(R.string.applock_prompt_subtitle)
    // background comes before padding, so the paper colour fills the whole screen and not just the
    // padded area.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(axessPaper)
            // Takes every touch so nothing underneath can be reached.
            .pointerInput(Unit) {}
            .padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon is decorative and has no content description; the title text below carries the
        // meaning for screen readers.
        Icon(Icons.Outlined.Lock, contentDescription = null, modifier = Modifier.size(48.dp), tint = axessInk)
        Text(
            text = stringResource(R.string.applock_locked_title),
            color = axessInk,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Text(
            text = stringResource(R.string.applock_locked_subtitle),
            color = axessMutedInk,
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
        )
        // When findFragmentActivity returns null, the click does nothing.
        Button(
            onClick = {
                val activity = context.findFragmentActivity() ?: return@Button
                AppLock.authenticate(activity, title, subtitle) { AppLock.unlock() }
            },
            colors = ButtonDefaults.buttonColors(containerColor = axessGrape),
            content = unlockButtonContent,
        )
    }
}
