/*
 * Describes one tour step: a caption resource, a caption edge that defaults to BOTTOM, and an
 * action run on the coordinator.
 */
package com.welrarix.axess.core.demo

import androidx.annotation.StringRes

data class DemoStep(
    @StringRes val captionRes: Int,
    val captionEdge: DemoCaptionEdge = DemoCaptionEdge.BOTTOM,
    val action: (DemoCoordinator) -> Unit,
)
