/*
 * Provides a full-width recovery button whose layout stays left-to-right and whose label stays the
 * same in every locale, so users can still find it whatever language or direction the rest of the
 * screen uses.
 */
package com.welrarix.axess.feature.profile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.runtime.CompositionLocalProvider

@Composable
fun EnglishRecoveryButton(onClick: () -> Unit) {
    // Always lay out the recovery button left-to-right, whatever the current locale.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // The label is a literal rather than a string resource, so translation never changes it.
        Button(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text("Reset and start over") }
    }
}
