/*
 * Shows a fixed crisis card with a heading, a subtitle and a row of two call buttons, and takes no
 * parameters and keeps no state. Each button builds a tel: URI and passes it to tryOpenUrl on the
 * Context captured during composition. The emergency number comes from
 * AppConstants.Emergency.PHONE, while 111 is written inline. Button labels come from string
 * resources, but the heading and subtitle are hard-coded.
 */
package com.welrarix.axess.feature.support

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.welrarix.axess.R
import com.welrarix.axess.core.AppConstants
import com.welrarix.axess.core.util.tryOpenUrl
import com.welrarix.axess.designsystem.AxessCard
import com.welrarix.axess.designsystem.AxessTheme

/** Static "if you're in crisis…" card with emergency (999) and NHS 111 call buttons. */
@Composable
fun UrgentHelpCard() {
    AxessCard {
        Text(
            "If you're in crisis",
            style = MaterialTheme.typography.titleMedium,
            color = AxessTheme.colors.onHero,
        )
        Text(
            "Support for the times you need it most.",
            color = AxessTheme.colors.onHeroMuted,
            modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
        )
        // LocalContext.current can only be read in composable scope, not inside the onClick
        // lambdas, so it is read once here and captured by both buttons.
        val ctx = LocalContext.current
        Row(modifier = Modifier.fillMaxWidth()) {
            // The filled accent colours mark this as the primary action, ahead of the transparent
            // 111 button.
            Button(
                onClick = { ctx.tryOpenUrl("tel:${AppConstants.Emergency.PHONE}") },
                shape = RectangleShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = AxessTheme.colors.accent,
                    contentColor = AxessTheme.colors.onAccent,
                ),
            ) {
                Text(stringResource(R.string.call_999), fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
            }
            // A fixed 12 dp gap keeps the two buttons from touching in the row.
            Spacer(Modifier.width(12.dp))
            // The transparent container makes the NHS 111 call read as secondary beside the
            // emergency button.
            Button(
                onClick = { ctx.tryOpenUrl("tel:111") },
                shape = RectangleShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent,
                    contentColor = AxessTheme.colors.onHero,
                ),
            ) {
                // Centre alignment only takes effect when the label wraps onto more than one line.
                Text(stringResource(R.string.call_111), textAlign = TextAlign.Center)
            }
        }
    }
}
