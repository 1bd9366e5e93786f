/*
 * Draws a brand header row with the axess wordmark at the start and the NHS logo at the end, and a
 * small label under it only when the internal-review flag is on. AxessBrandedContent stacks that
 * header, always in its non-embedded form, above caller content that takes the remaining height.
 * The embedded flag changes only the header's background and side padding.
 */
package com.welrarix.axess.designsystem

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.welrarix.axess.R
import com.welrarix.axess.core.AppConstants

@Composable
fun AxessBrandHeader(
    modifier: Modifier = Modifier,
    embedded: Boolean = false,
) {
    // Forcing left-to-right keeps the wordmark on the left and the NHS logo on the right even in a
    // right-to-left locale, and this applies to everything inside, including the label.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // When embedded, the background is transparent and side padding drops to 0 so the header
        // sits flush on its host's surface; the 6dp vertical padding applies in both cases.
        Column(
            modifier = modifier
                .fillMaxWidth()
                .background(if (embedded) Color.Transparent else Color.White)
                .padding(horizontal = if (embedded) 0.dp else 20.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // SpaceBetween pushes the two logos to opposite edges, and both are 24dp tall so they
            // line up on one row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    painter = painterResource(id = R.drawable.axess_logo_wordmark),
                    contentDescription = "axess",
                    modifier = Modifier.size(width = 72.dp, height = 24.dp),
                )
                Image(
                    painter = painterResource(id = R.drawable.nhs_logo),
                    contentDescription = "NHS",
                    modifier = Modifier.size(width = 60.dp, height = 24.dp),
                )
            }

            // With the flag off, the header's height is just the logo row plus padding.
            if (AppConstants.INTERNAL_REVIEW_CONTENT_ENABLED) {
                Text(
                    text = "Internal review · English content",
                    modifier = Modifier.padding(top = 4.dp),
                    color = Color.Black,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

@Composable
fun AxessBrandedContent(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = modifier.fillMaxSize(),
        horizontalAlignment = Alignment.Start,
    ) {
        // Called with defaults, so the header here is always white with 20dp side padding.
        AxessBrandHeader()
        // weight(1f) gives the content all the height left after the header inside the full-size
        // column.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            content()
        }
    }
}
