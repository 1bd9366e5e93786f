/*
 * Two delivery methods, each with a display label and unit noun.
 */
package com.welrarix.axess.core.data

import kotlinx.serialization.Serializable

@Serializable
enum class CHCMethod {
    RING,
    PATCH;

    /**
     * Exhaustive when: any added constant needs a branch here and in unit.
     */
    val label: String
        get() = when (this) {
            RING -> "Vaginal ring"
            PATCH -> "Transdermal patch"
        }

    val unit: String
        get() = when (this) {
            RING -> "ring"
            PATCH -> "patch"
        }
}
