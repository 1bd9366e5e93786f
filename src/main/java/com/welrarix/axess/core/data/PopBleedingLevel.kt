/*
 * Bleeding levels whose label is the name in sentence case, except UNSPECIFIED.
 */
package com.welrarix.axess.core.data

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization encodes these by constant name by default, so renaming one changes the
 * stored form.
 */
@Serializable
enum class PopBleedingLevel {
    NONE,
    SPOTTING,
    LIGHT,
    MODERATE,
    HEAVY,
    UNSPECIFIED;

    val label: String get() = when (this) {
        UNSPECIFIED -> "Bleeding (level not recorded)"
        else -> name.lowercase().replaceFirstChar { it.uppercase() }
    }
}
