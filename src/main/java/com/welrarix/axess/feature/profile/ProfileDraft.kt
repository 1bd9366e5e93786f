/*
 * Holds an editable copy of the five profile answers taken from the onboarding state and writes
 * them back through the onboarding store in a single update call.
 */
package com.welrarix.axess.feature.profile

import com.welrarix.axess.core.data.OnboardingState
import com.welrarix.axess.core.data.OnboardingStore

data class ProfileDraft(
    val regionId: String?,
    val ageGroup: String?,
    val menstrualCycle: String?,
    val sexualActivity: String?,
    val contraceptionMethod: String?,
) {
    /**
     * Copies all five answers from the stored state, so a new draft starts out matching what is
     * saved.
     */
    constructor(state: OnboardingState) : this(
        state.regionId,
        state.ageGroup,
        state.menstrualCycle,
        state.sexualActivity,
        state.contraceptionMethod,
    )

    /**
     * Each field is passed by name, nulls included, in one call.
     */
    suspend fun save(store: OnboardingStore) {
        store.updateProfile(
            regionId = regionId,
            ageGroup = ageGroup,
            menstrualCycle = menstrualCycle,
            sexualActivity = sexualActivity,
            contraceptionMethod = contraceptionMethod,
        )
    }
}
