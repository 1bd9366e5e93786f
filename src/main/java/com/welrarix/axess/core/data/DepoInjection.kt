package com.welrarix.axess.core.data

import kotlinx.serialization.Serializable

/** One recorded injection, stored as an epoch day. */
@Serializable
data class DepoInjection(
    val epochDay: Long,
    val type: DepoType = DepoType.NOT_SURE,
    val selfAdministered: Boolean = false,
    val note: String? = null,
    val injectionSite: String? = null,
)
