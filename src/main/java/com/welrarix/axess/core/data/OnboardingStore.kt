/*
 * Persists the fields of OnboardingState in a Preferences DataStore and republishes them as a Flow
 * of snapshots. Each mutator runs one DataStore edit, so all keys written by a call land together.
 * The state mapping then fills in defaults for any missing key. Nullable string answers are
 * removed rather than stored, via setOptional, so absence reads back as null. The first-launch
 * time is written only once, until reset clears it.
 */
package com.welrarix.axess.core.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.welrarix.axess.core.AppConstants
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The preferencesDataStore delegate yields a single DataStore per process for this file name.
 * Every store built from a Context therefore shares the same data.
 */
val Context.onboardingDataStore: DataStore<Preferences> by preferencesDataStore(name = "axess_onboarding")

class OnboardingStore(private val dataStore: DataStore<Preferences>) {

    // This constructor uses the shared on-disk store. The primary constructor accepts any
    // DataStore<Preferences>.
    constructor(context: Context) : this(context.onboardingDataStore)

    // Values are looked up by these name strings. Renaming one makes previously saved values
    // unreadable under the new name.
    private object Keys {
        val COMPLETED = booleanPreferencesKey("onboarding_completed")
        val REGION = stringPreferencesKey("onboarding_region")
        val LANGUAGE = stringPreferencesKey("onboarding_language")
        val AGE_GROUP = stringPreferencesKey("onboarding_age_group")
        val MENSTRUAL_CYCLE = stringPreferencesKey("onboarding_menstrual_cycle")
        val SEXUAL_ACTIVITY = stringPreferencesKey("onboarding_sexual_activity")
        val CONTRACEPTION_METHOD = stringPreferencesKey("onboarding_contraception_method")
        val TRACKED_CONTRACEPTION_METHODS = stringSetPreferencesKey("tracked_contraception_methods")
        val TRACKED_METHODS_CONFIGURED = booleanPreferencesKey("tracked_methods_configured")
        val TRACKING_USEFULNESS_DISMISSED = booleanPreferencesKey("tracking_usefulness_dismissed")
        val FIRST_LAUNCH = longPreferencesKey("onboarding_first_launch_millis")
        val FEEDBACK_PROMPT_HANDLED = booleanPreferencesKey("feedback_prompt_handled")
        val CALENDAR_TUTORIAL_SEEN = booleanPreferencesKey("calendar_tutorial_seen")
        val APP_TOUR_SEEN = booleanPreferencesKey("app_tour_seen")
        val CASUAL_TONE = booleanPreferencesKey("content_casual_tone")
        val PRIVACY_ACK = booleanPreferencesKey("privacy_acknowledged")
        val INTERESTS = stringSetPreferencesKey("interests")
    }

    // The defaults here ("en", casual tone true, the other flags false) match OnboardingState's
    // own defaults. For the configured flag, an explicit stored value wins. Without one, the flag
    // is inferred from the saved set: a missing flag with {"pill"} gives true, and a missing flag
    // with no set gives false.
    val state: Flow<OnboardingState> = dataStore.data.map { prefs ->
        OnboardingState(
            isCompleted = prefs[Keys.COMPLETED] ?: false,
            regionId = prefs[Keys.REGION],
            languageCode = prefs[Keys.LANGUAGE] ?: "en",
            ageGroup = prefs[Keys.AGE_GROUP],
            menstrualCycle = prefs[Keys.MENSTRUAL_CYCLE],
            sexualActivity = prefs[Keys.SEXUAL_ACTIVITY],
            contraceptionMethod = prefs[Keys.CONTRACEPTION_METHOD],
            trackedContraceptionMethods = prefs[Keys.TRACKED_CONTRACEPTION_METHODS].orEmpty(),
            // A user with an existing explicit selection has already configured the setting.
            trackedMethodsConfigured =
                prefs[Keys.TRACKED_METHODS_CONFIGURED] ?: prefs[Keys.TRACKED_CONTRACEPTION_METHODS]
                    .isNullOrEmpty().not(),
            trackingUsefulnessDismissed = prefs[Keys.TRACKING_USEFULNESS_DISMISSED] ?: false,
            firstLaunchMillis = prefs[Keys.FIRST_LAUNCH],
            feedbackPromptHandled = prefs[Keys.FEEDBACK_PROMPT_HANDLED] ?: false,
            calendarTutorialSeen = prefs[Keys.CALENDAR_TUTORIAL_SEEN] ?: false,
            appTourSeen = prefs[Keys.APP_TOUR_SEEN] ?: false,
            casualTone = prefs[Keys.CASUAL_TONE] ?: true,
            privacyAcknowledged = prefs[Keys.PRIVACY_ACK] ?: false,
            interests = prefs[Keys.INTERESTS].orEmpty(),
        )
    }

    suspend fun setPrivacyAcknowledged(acknowledged: Boolean) {
        dataStore.edit { it[Keys.PRIVACY_ACK] = acknowledged }
    }

    // The stored set is replaced wholesale, not merged.
    suspend fun setInterests(interests: Set<String>) {
        dataStore.edit { it[Keys.INTERESTS] = interests }
    }

    // Passing null deletes the key, so state reports no region.
    suspend fun setRegion(regionId: String?) {
        dataStore.edit { it.setOptional(Keys.REGION, regionId) }
    }

    suspend fun setAgeGroup(ageGroup: String?) {
        dataStore.edit { it.setOptional(Keys.AGE_GROUP, ageGroup) }
    }

    suspend fun completeWelcome(
        regionId: String?,
        languageCode: String,
        interests: Set<String>,
        nowMillis: Long,
        ageGroup: String? = null,
    ) {
        dataStore.edit { prefs ->
            prefs.setOptional(Keys.REGION, regionId)
            // An age group outside AppConstants.ageGroups is dropped. The key is then removed,
            // which also erases any age group saved earlier.
            prefs.setOptional(Keys.AGE_GROUP, ageGroup?.takeIf { it in AppConstants.ageGroups })
            prefs[Keys.LANGUAGE] = languageCode
            prefs[Keys.INTERESTS] = interests
            // Keeping the earliest timestamp means repeating the welcome flow does not restart the
            // feedback-prompt countdown.
            if (prefs[Keys.FIRST_LAUNCH] == null) {
                prefs[Keys.FIRST_LAUNCH] = nowMillis
            }
            // Completing the welcome flow also marks the app tour as seen.
            prefs[Keys.APP_TOUR_SEEN] = true
            // Unlike complete, this path does not write menstrual cycle, sexual activity or
            // contraception keys, so earlier values for them stay.
            prefs[Keys.COMPLETED] = true
        }
    }

    suspend fun setCasualTone(enabled: Boolean) {
        dataStore.edit { it[Keys.CASUAL_TONE] = enabled }
    }

    suspend fun markFeedbackPromptHandled() {
        dataStore.edit { it[Keys.FEEDBACK_PROMPT_HANDLED] = true }
    }

    suspend fun markCalendarTutorialSeen() {
        dataStore.edit { it[Keys.CALENDAR_TUTORIAL_SEEN] = true }
    }

    suspend fun markAppTourSeen() {
        dataStore.edit { it[Keys.APP_TOUR_SEEN] = true }
    }

    suspend fun setLanguage(code: String) {
        dataStore.edit { it[Keys.LANGUAGE] = code }
    }

    // An empty set still marks the setting as configured. This distinguishes "chose nothing" from
    // "never chose".
    suspend fun setTrackedContraceptionMethods(methods: Set<String>) {
        dataStore.edit { prefs ->
            prefs[Keys.TRACKED_CONTRACEPTION_METHODS] = methods
            prefs[Keys.TRACKED_METHODS_CONFIGURED] = true
        }
    }

    suspend fun resetTrackedMethodPreferences() {
        dataStore.edit { prefs ->
            prefs.remove(Keys.TRACKED_CONTRACEPTION_METHODS)
            // Storing an explicit false stops the state mapping from inferring the flag from the
            // removed set.
            prefs[Keys.TRACKED_METHODS_CONFIGURED] = false
        }
    }

    suspend fun setTrackedContraceptionMethod(method: String, tracked: Boolean) {
        dataStore.edit { prefs ->
            val current = prefs[Keys.TRACKED_CONTRACEPTION_METHODS].orEmpty()
            // The read and the write happen inside one edit, so the toggle works on the latest
            // saved set. For example, {"pill"} plus "condom" gives {"pill","condom"}. Untracking a
            // method that is absent leaves the set unchanged but still marks it configured.
            prefs[Keys.TRACKED_CONTRACEPTION_METHODS] = when {
                tracked -> current + method
                else -> current - method
            }
            prefs[Keys.TRACKED_METHODS_CONFIGURED] = true
        }
    }

    suspend fun dismissTrackingUsefulness() {
        dataStore.edit { it[Keys.TRACKING_USEFULNESS_DISMISSED] = true }
    }

    suspend fun updateProfile(
        regionId: String?,
        ageGroup: String?,
        menstrualCycle: String?,
        sexualActivity: String?,
        contraceptionMethod: String?,
    ) {
        // Any null argument clears that answer rather than leaving it unchanged. Completion,
        // language, and first-launch are not touched.
        dataStore.edit { prefs ->
            prefs.setOptional(Keys.REGION, regionId)
            prefs.setOptional(Keys.AGE_GROUP, ageGroup)
            prefs.setOptional(Keys.MENSTRUAL_CYCLE, menstrualCycle)
            prefs.setOptional(Keys.SEXUAL_ACTIVITY, sexualActivity)
            prefs.setOptional(Keys.CONTRACEPTION_METHOD, contraceptionMethod)
        }
    }

    // The region here is non-null and always written. The age group is stored without the
    // membership filter used by completeWelcome. Interests and the app-tour flag are left as they
    // were.
    suspend fun complete(
        regionId: String,
        languageCode: String,
        ageGroup: String?,
        menstrualCycle: String?,
        sexualActivity: String?,
        contraceptionMethod: String?,
        nowMillis: Long,
    ) {
        dataStore.edit { prefs ->
            prefs[Keys.REGION] = regionId
            prefs[Keys.LANGUAGE] = languageCode
            prefs.setOptional(Keys.AGE_GROUP, ageGroup)
            prefs.setOptional(Keys.MENSTRUAL_CYCLE, menstrualCycle)
            prefs.setOptional(Keys.SEXUAL_ACTIVITY, sexualActivity)
            prefs.setOptional(Keys.CONTRACEPTION_METHOD, contraceptionMethod)
            if (prefs[Keys.FIRST_LAUNCH] == null) {
                prefs[Keys.FIRST_LAUNCH] = nowMillis
            }
            prefs[Keys.COMPLETED] = true
        }
    }

    suspend fun reset() {
        // This removes every key, including completion and first launch. State then falls back to
        // all defaults, and the next completion records a fresh start time.
        dataStore.edit { it.clear() }
    }

    // This is the single place that maps a null answer to key removal.
    private fun MutablePreferences.setOptional(
        key: Preferences.Key<String>,
        value: String?,
    ) {
        if (value == null) {
            remove(key)
        } else {
            this[key] = value
        }
    }
}
