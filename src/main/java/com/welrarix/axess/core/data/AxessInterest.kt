/*
 * Enumerates reading topics, each with a string id, and turns stored ids back into topics.
 */
package com.welrarix.axess.core.data

/** What someone wants to read about. */
enum class AxessInterest(val id: String) {
    BLEEDING("bleeding"),
    CONTRACEPTION("contraception"),
    STI("sti"),
    PREP("prep"),
    FEELINGS("feelings"),
    CLINICS("clinics"),
    BASICS("basics");

    companion object {
        /**
         * Unknown ids are dropped and duplicates collapse, so ["sti", "x", "sti"] gives {STI}, in
         * declaration order.
         */
        fun from(ids: Collection<String>): Set<AxessInterest> =
            entries.filter { it.id in ids }.toSet()
    }
}
