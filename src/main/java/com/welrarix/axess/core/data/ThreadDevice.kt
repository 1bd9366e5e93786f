package com.welrarix.axess.core.data

import kotlinx.serialization.Serializable

/**
 * Device sub-type for a card that carries a thread-check record — an IUD or IUS.
 */
@Serializable
enum class ThreadDevice {
    /** Copper IUD. */
    IUD_COPPER,
    /** Hormonal IUS. */
    IUS_HORMONAL,
    ;

    /**
     * The when has no else, so a new entry won't compile until it gets a label.
     */
    val label: String
        get() = when (this) {
            IUD_COPPER -> "Copper coil (IUD)"
            IUS_HORMONAL -> "Hormonal coil (IUS)"
        }
}
