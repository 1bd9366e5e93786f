package com.welrarix.axess.core.data

/** What someone might be using. */
enum class AxessMethod(val id: String) {
    /**
     * Declaration order is the order fromLegacy returns, so reordering these entries reorders its
     * output.
     */
    COMBINED_PILL("combined-pill"),
    MINI_PILL("mini-pill"),
    INJECTION("injection"),
    IMPLANT("implant"),
    HORMONAL_COIL("hormonal-coil"),
    COPPER_COIL("copper-coil"),
    PATCH("patch"),
    RING("ring"),
    CONDOMS("condoms"),
    WITHDRAWAL("withdrawal"),
    OTHER("other");

    val isHormonal get() = this in HORMONAL

    val isPill get() = this == COMBINED_PILL || this == MINI_PILL

    val isCoil get() = this == HORMONAL_COIL || this == COPPER_COIL

    companion object {
        /**
         * A method in this set turns off bleed prediction in predictsBleeds.
         */
        val HORMONAL = setOf(
            COMBINED_PILL, MINI_PILL, IMPLANT, INJECTION, HORMONAL_COIL, RING, PATCH,
        )

        /** Methods that aren't tracked. */
        val NOT_TRACKED = setOf(CONDOMS, WITHDRAWAL, OTHER)

        /**
         * Returns null for an unknown id, which fromLegacy then drops.
         */
        fun fromId(id: String): AxessMethod? = entries.firstOrNull { it.id == id }

        /** Bleeds are predicted only when no hormonal method is in use. */
        fun predictsBleeds(methods: Collection<AxessMethod>): Boolean =
            methods.isEmpty() || methods.none { it.isHormonal }

        /** Whether any method in use is a tracked one. */
        fun tracksPregnancy(methods: Collection<AxessMethod>): Boolean =
            methods.any { it !in NOT_TRACKED }

        /**
         * Translate legacy method names. A coil maps to the hormonal coil only
         * when the device is known to be hormonal, otherwise to the copper one.
         * Unknown names are looked up by id; the result is distinct and in
         * declaration order.
         */
        fun fromLegacy(names: Set<String>, coilDevice: ThreadDevice? = null): List<AxessMethod> =
            names.mapNotNull { raw ->
                when (raw) {
                    "COC" -> COMBINED_PILL
                    "POP" -> MINI_PILL
                    "COIL" -> when (coilDevice) {
                        // Only a known hormonal device gives the hormonal coil. A null device
                        // falls to copper.
                        ThreadDevice.IUS_HORMONAL -> HORMONAL_COIL
                        else -> COPPER_COIL
                    }
                    "DEPO" -> INJECTION
                    "RING" -> RING
                    "PATCH" -> PATCH
                    else -> fromId(raw)
                }
            }.distinct().sortedBy { it.ordinal }

        /** The legacy names for these methods; methods without one are left out. */
        fun toLegacy(methods: Collection<AxessMethod>): Set<String> =
            methods.mapNotNull { m ->
                when (m) {
                    COMBINED_PILL -> "COC"
                    MINI_PILL -> "POP"
                    INJECTION -> "DEPO"
                    RING -> "RING"
                    PATCH -> "PATCH"
                    // Both coils share "COIL", so a hormonal coil read back without its device
                    // becomes COPPER_COIL.
                    HORMONAL_COIL, COPPER_COIL -> "COIL"
                    else -> null
                }
            }.toSet()
    }
}
