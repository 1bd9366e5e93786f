/*
 * Sealed set of CMS call-to-action targets; an exhaustive when must cover all three.
 */
package com.welrarix.axess.feature.info

sealed interface CMSCTADestination {
    data class Route(val route: String) : CMSCTADestination
    data class External(val url: String) : CMSCTADestination
    data object Help : CMSCTADestination
}
