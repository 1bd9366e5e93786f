/*
 * Defines the fixed set of Home shortcut tiles, each bundling a label string resource, a
 * destination route, a design tone, an optional art path and an optional action name. Whether a
 * tile counts as external is derived from its action rather than stored separately.
 */
package com.welrarix.axess.feature.home

import androidx.annotation.StringRes
import com.welrarix.axess.R
import com.welrarix.axess.designsystem.AxessTone

/**
 * Home's everyday shortcuts. Each pairs a label with a destination, and
 * optionally an [action] name.
 */
enum class HomeTile(
    @StringRes val labelRes: Int,
    val destination: String,
    val tone: AxessTone,
    /** Tile art asset path. */
    val art: String? = null,
    /** When set, the tile is treated as [external]. */
    val action: String? = null,
) {
    CALENDAR(R.string.home_calendar, "calendar", AxessTone.BLUSH, art = "icons/calendar"),
    CONTRACEPTION(R.string.home_record_contraception, "contraception", AxessTone.LILAC, art = "icons/contraception"),
    DIARY(R.string.home_sex_diary, "diary", AxessTone.ROSE, art = "icons/sex-diary"),
    PREP(R.string.home_track_prep, "prep", AxessTone.SOFT, art = "icons/prep"),
    SYMPTOMS(R.string.home_check_symptoms, "symptom-checker", AxessTone.PETAL, art = "icons/symptom-checker"),
    /**
     * TEST is the only entry that sets an action, so it is the only tile whose external flag is
     * true.
     */
    TEST(R.string.home_order_test, "kit", AxessTone.PETAL, art = "icons/order-test", action = "kit"),
    /**
     * CLINIC routes to "services", which is a different destination from SERVICES'
     * "services-overview".
     */
    CLINIC(R.string.home_find_clinic, "services", AxessTone.LILAC, art = "icons/clinic-finder"),
    SERVICES(R.string.home_services, "services-overview", AxessTone.BLUSH, art = "icons/services"),
    CHAT(R.string.home_chat, "chatbot", AxessTone.ROSE, art = "icons/chatbot"),
    GUIDES(R.string.home_walkthrough_guides, "guides", AxessTone.SOFT, art = "icons/walkthrough-guides");

    /**
     * Computed on each read, so giving any entry an action makes it external with no other change.
     */
    val external: Boolean get() = action != null
}
