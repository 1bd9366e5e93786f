package com.welrarix.axess.core.data

import kotlinx.serialization.Serializable

/** Unit a relationship length is expressed in, with its display [label]. */
@Serializable
enum class RelationshipUnit(val label: String) {
    /**
     * Serialized by constant name, not label, so renaming a constant changes encoded values.
     */
    WEEKS("weeks"),
    MONTHS("months"),
    YEARS("years"),
}
