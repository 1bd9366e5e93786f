/*
 * Folds diary entries into one summary per partner. build drops blank names, groups entries by
 * normalized name and derives each summary from its group. recall rebuilds that whole list and
 * picks the nickname's match. The two description getters render the stored relationship and
 * testing fields as display text, with fallback wording when values are null.
 */
package com.welrarix.axess.core.data

data class PartnerSummary(
    val name: String,
    val entryCount: Int,
    val lastEpochDay: Long,
    val condomEveryTime: Boolean,
    val lastTimeOfDay: String = "",
    val latestNewPartner: Boolean = false,
    val relationshipDuration: Int? = null,
    val relationshipUnit: RelationshipUnit? = null,
    val testedSinceTogether: Boolean? = null,
) {
    val relationshipDescription: String
        get() {
            val duration = relationshipDuration
            val unit = relationshipUnit
            return if (duration != null && unit != null) {
                "$duration ${unit.label}"
            } else {
                "Duration not recorded"
            }
        }

    val testingDescription: String
        get() = when (testedSinceTogether) {
            true -> "STI testing since getting together: Yes"
            false -> "STI testing since getting together: No"
            null -> "STI testing since getting together: Not recorded"
        }

    companion object {
        /**
         * Returns null when no summary's normalized name matches the normalized nickname.
         */
        fun recall(entries: List<SexDiaryEntry>, nickname: String): PartnerSummary? =
            build(entries).firstOrNull { summary ->
                normalizedPartnerName(summary.name) == normalizedPartnerName(nickname)
            }

        fun build(entries: List<SexDiaryEntry>): List<PartnerSummary> {
            return entries
                .filter { it.partnerName.isNotBlank() }
                .groupBy { normalizedPartnerName(it.partnerName) }
                .map { (_, group) ->
                    val mostRecent = group.maxWith(SexDiaryEntry.chronologicalOrder)
                    // Entries flagged newPartner are skipped for relationship and testing details,
                    // and each field comes from the highest-id remaining entry where it is set.
                    // For example, with ids 1, 2 and 3 where 3 is new, if 2 lacks a duration but 1
                    // has one, entry 1 supplies both duration and unit.
                    val recordedDetails = group
                        .filter { !it.newPartner }
                        .sortedByDescending { it.id }
                    PartnerSummary(
                        name = group.maxBy { it.id }.partnerName.trim(),
                        entryCount = group.size,
                        lastEpochDay = mostRecent.epochDay,
                        condomEveryTime = group.all { it.condomUsed },
                        lastTimeOfDay = mostRecent.timeOfDay,
                        latestNewPartner = mostRecent.newPartner,
                        relationshipDuration = recordedDetails.firstOrNull { it.relationshipDuration != null }?.relationshipDuration,
                        relationshipUnit = recordedDetails.firstOrNull { it.relationshipDuration != null }?.relationshipUnit,
                        testedSinceTogether = recordedDetails.firstOrNull { it.testedSinceTogether != null }?.testedSinceTogether,
                    )
                }
                .sortedByDescending { it.lastEpochDay }
        }
    }
}
