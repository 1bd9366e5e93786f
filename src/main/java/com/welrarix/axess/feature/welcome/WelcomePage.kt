package com.welrarix.axess.feature.welcome

import androidx.compose.ui.graphics.Color
import com.welrarix.axess.designsystem.CtaTone

/**
 * Colours and CTA tone for a single welcome page.
 */
private data class WelcomePage(val background: Color, val content: Color, val cta: CtaTone)
