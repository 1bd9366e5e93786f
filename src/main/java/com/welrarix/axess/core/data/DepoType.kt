/*
 * Lists injection types, each with a display label, serializable by constant name.
 */
package com.welrarix.axess.core.data

import kotlinx.serialization.Serializable

@Serializable
enum class DepoType {
    DEPO_PROVERA_IM,
    SAYANA_PRESS_SC,
    NOT_SURE;

    /**
     * The exhaustive when makes each new constant need its own label branch.
     */
    val label: String
        get() = when (this) {
            DEPO_PROVERA_IM -> "Depo-Provera (IM)"
            SAYANA_PRESS_SC -> "Sayana Press (SC)"
            NOT_SURE -> "Not sure"
        }
}
