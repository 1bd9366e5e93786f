package com.welrarix.axess.core.data

/**
 * Traffic-light colour of the Depo dashboard status: green while protected,
 * amber when the protection end day is near, red once it has passed.
 */
enum class DepoTrafficLight {
    /**
     * Adding a constant requires new branches in DepoStatus.from.
     */
    GREEN, AMBER, RED
}
