/*
 * Lists the kinds of lapse a ring or patch log can record, and label gives display text for each
 * kind. Every method other than RING gets the patch wording, except UNKNOWN_DURATION, which tests
 * for PATCH and gives ring wording to anything else.
 */
package com.welrarix.axess.core.data

import kotlinx.serialization.Serializable

@Serializable
enum class CHCMissedWindow {
    NONE, LESS_THAN_48H, AT_LEAST_48H, HFI_EXTENDED, UNKNOWN_DURATION;

    fun label(method: CHCMethod) = when (this) {
        NONE -> "Used correctly"
        LESS_THAN_48H -> if (method == CHCMethod.RING) "Ring out < 48 hrs" else "Patch late/off < 48 hrs"
        AT_LEAST_48H -> if (method == CHCMethod.RING) "Ring out ≥ 48 hrs" else "Patch late/off ≥ 48 hrs"
        HFI_EXTENDED -> if (method == CHCMethod.RING) "Break extended by ≥ 48 hrs" else "Break longer than planned"
        UNKNOWN_DURATION -> if (method == CHCMethod.PATCH)
            "Patch detached — duration unknown"
        else
            "Ring out / extended break — duration uncertain"
    }
}
