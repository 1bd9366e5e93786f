/*
 * Holds fixed composable bodies for the PrEP tracker screen: lazy-list item contents that take a
 * LazyItemScope receiver, and plain icon slots for the arrow and delete buttons. Each is a val
 * built once when the object loads, so every recomposition gets the same lambda instance. None of
 * them captures screen state, so content that depends on data cannot live here.
 */
package com.welrarix.axess.feature.track

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

import com.welrarix.axess.designsystem.AxessBullets
import com.welrarix.axess.designsystem.AxessSection
import com.welrarix.axess.ui.theme.axessPurple
import com.welrarix.axess.ui.theme.axessPurpleLight
import com.welrarix.axess.ui.theme.axessTextPrimary

// Shared composable lambdas used by the PrEP tracker screen.
internal object `ComposableSingletons$PrepTrackerScreenKt` {
    val `lambda$-1320569185`: @Composable LazyItemScope.() -> Unit = {
        PrepHeader()
    }

    /**
     * Column stacks the section title above the two bullet lines of missed-pill guidance.
     */
    val `lambda$-1261912335`: @Composable LazyItemScope.() -> Unit = {
        Column {
            AxessSection("Missed a pill?")
            AxessBullets(
                listOf(
                    "Take it as soon as you remember.",
                    "Missed more than 1 day? You may not be protected. Contact us."
                )
            )
        }
    }

    /**
     * All text here is fixed, so changing the wording means editing these strings, not any state.
     */
    val `lambda$989851607`: @Composable LazyItemScope.() -> Unit = {
        Column {
            AxessSection("Stopping PrEP?")
            BodyText("Talk to us first. How to stop safely depends on the kind of sex you have.")
        }
    }

    val `lambda$1009392729`: @Composable LazyItemScope.() -> Unit = {
        PrepEducationCard()
    }

    val `lambda$-181284311`: @Composable LazyItemScope.() -> Unit = {
        AxessSection("History")
    }

    /**
     * Placeholder for an empty history; an alpha of 0.6 dims the primary text color instead of
     * adding a separate theme color.
     */
    val `lambda$2012498572`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "No PrEP logs yet.",
            color = axessTextPrimary.copy(alpha = 0.6f),
            fontSize = 14.sp
        )
    }

    val `lambda$1028933851`: @Composable LazyItemScope.() -> Unit = {
        TrackerGuideLink("prep-guide")
    }

    val `lambda$1038704412`: @Composable LazyItemScope.() -> Unit = {
        SourceNote("Clinic: PrEP for woman (daily plan). On-demand PrEP left for the clinical team to confirm.")
    }

    /**
     * These two arrows pass a null contentDescription, so accessibility services announce nothing
     * for them, unlike the labelled day arrows below.
     */
    val `lambda$800999514`: @Composable () -> Unit = {
        Icon(Icons.Outlined.ChevronLeft, contentDescription = null, tint = axessPurple)
    }

    val `lambda$-1347909487`: @Composable () -> Unit = {
        Icon(Icons.Outlined.ChevronRight, contentDescription = null, tint = axessPurple)
    }

    val `lambda$1092774018`: @Composable () -> Unit = {
        Icon(Icons.Outlined.ChevronLeft, contentDescription = "Previous day", tint = axessPurple)
    }

    /**
     * The next-day arrow uses the light purple tint while the previous-day arrow uses full purple,
     * so the two directions look different.
     */
    val `lambda$-1556208469`: @Composable () -> Unit = {
        Icon(Icons.Outlined.ChevronRight, contentDescription = "Next day", tint = axessPurpleLight)
    }

    /**
     * The delete icon uses a fixed color literal rather than a theme color, so theme changes do
     * not affect it.
     */
    val `lambda$195212260`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Delete, contentDescription = "Delete PrEP log", tint = Color(0xFFB00020))
    }
}
