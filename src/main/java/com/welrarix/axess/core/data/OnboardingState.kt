/*
 * Holds one immutable snapshot of the user's onboarding answers and first-run flags, and derives
 * values from it: an age check, a content-targeting descriptor and the timing test for the
 * feedback prompt. Every derived value is recomputed from the fields on each read.
 */
package com.welrarix.axess.core.data

import com.welrarix.axess.core.AppConstants
import com.welrarix.axess.core.model.ContentVariantTarget

data class OnboardingState(
    val isCompleted: Boolean = false,
    val regionId: String? = null,
    val languageCode: String = "en",
    val ageGroup: String? = null,
    val menstrualCycle: String? = null,
    val sexualActivity: String? = null,
    val contraceptionMethod: String? = null,
    val trackedContraceptionMethods: Set<String> = emptySet(),
    val trackedMethodsConfigured: Boolean = trackedContraceptionMethods.isNotEmpty(),
    val trackingUsefulnessDismissed: Boolean = false,
    val firstLaunchMillis: Long? = null,
    val feedbackPromptHandled: Boolean = false,
    val calendarTutorialSeen: Boolean = false,
    val appTourSeen: Boolean = false,
    val casualTone: Boolean = true,
    val privacyAcknowledged: Boolean = false,
    val interests: Set<String> = emptySet(),
) {
    /**
     * This is false whenever no age group has been chosen. Otherwise it depends only on membership
     * in the AppConstants set.
     */
    val isLikely25OrOlder: Boolean
        get() = ageGroup != null && ageGroup in AppConstants.ageGroups25Plus

    /**
     * The audience segment is set only when the casual tone is on and the language code begins
     * with "en". For example, "en" and "en-GB" both get GEN_Z_SEGMENT, while "de" gets null even
     * with the casual tone on.
     */
    val contentTarget: ContentVariantTarget
        get() = ContentVariantTarget(
            languageCode = languageCode,
            ageGroup = ageGroup,
            regionId = regionId,
            audienceSegment = if (casualTone && languageCode.startsWith("en")) GEN_Z_SEGMENT else null,
        )

    fun shouldShowFeedbackPrompt(nowMillis: Long, days: Int = 30): Boolean {
        if (feedbackPromptHandled) return false
        val start = firstLaunchMillis ?: return false
        // The day count is widened to Long before multiplying, because 30 days is 2,592,000,000
        // ms, which exceeds Int.MAX_VALUE. A launch exactly 30 days ago already qualifies.
        return nowMillis - start >= days.toLong() * 24L * 60L * 60L * 1000L
    }

    companion object {
        const val GEN_Z_SEGMENT = "gen_z"
    }
}
