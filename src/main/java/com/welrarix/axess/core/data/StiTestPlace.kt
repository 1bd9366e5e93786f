/*
 * A serializable choice of clinic or home kit, stored as its SerialName string.
 */
package com.welrarix.axess.core.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class StiTestPlace {
    @SerialName("clinic")
    CLINIC,

    @SerialName("home-kit")
    HOME_KIT,
}
