/*
 * A serializable test kind. BOTH is a third value written as "both", not a combination.
 */
package com.welrarix.axess.core.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class StiTestType {
    @SerialName("blood")
    BLOOD,

    @SerialName("swab")
    SWAB,

    @SerialName("both")
    BOTH,
}
