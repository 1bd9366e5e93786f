/*
 * Names the contraception methods with labels; the preference policy matches stored strings
 * against these entry names.
 */
package com.welrarix.axess.feature.track

enum class ContraceptionMethod(val label: String) {
    DEPO("Injection"), COC("Combined pill"), POP("Mini pill"), RING("Ring"), PATCH("Patch"), COIL("Coil")
}
