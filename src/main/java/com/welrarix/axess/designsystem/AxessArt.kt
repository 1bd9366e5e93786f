package com.welrarix.axess.designsystem

import com.welrarix.axess.R

/**
 * The bundled axess_* visual assets, keyed by asset name without the .png
 * extension, e.g. "icons/combined-pill".
 */
object AxessArt {

    /**
     * Keys must already be in the form normalise returns: no surrounding whitespace, no leading
     * slash, no .png suffix. That way "/icons/prep.png" and "icons/prep" both find the same
     * drawable. Only one leading slash is removed, so "//icons/prep" still misses. Case is kept,
     * so "Icons/Prep" misses too. If a key is listed twice, mapOf silently keeps the later entry.
     * The map keeps insertion order, so names iterates in the order listed here. BACKED is keyed
     * by drawable id rather than by name. A new tile that needs the backing pill must therefore be
     * added to both collections.
     */
    private val ICONS: Map<String, Int> = mapOf(
        "icons/body-image" to R.drawable.axess_icon_body_image,
        "icons/clinic-finder" to R.drawable.axess_icon_clinic_finder,
        "icons/contraception" to R.drawable.axess_icon_contraception,
        "icons/health-dashboard" to R.drawable.axess_icon_health_dashboard,
        "icons/library" to R.drawable.axess_icon_library,
        "icons/prep" to R.drawable.axess_icon_prep,
        "icons/relationships-consent" to R.drawable.axess_icon_relationships_consent,
        "icons/smear-testing" to R.drawable.axess_icon_smear_testing,
        "icons/stis" to R.drawable.axess_icon_stis,
        "icons/symptom-checker" to R.drawable.axess_icon_symptom_checker,
        "icons/calendar" to R.drawable.axess_icon_calendar,
        "icons/sex-diary" to R.drawable.axess_icon_sex_diary,
        "icons/order-test" to R.drawable.axess_icon_order_test,
        "icons/services" to R.drawable.axess_icon_services,
        "icons/chatbot" to R.drawable.axess_icon_chatbot,
        "icons/walkthrough-guides" to R.drawable.axess_icon_walkthrough_guides,
        "icons/tv" to R.drawable.axess_icon_tv,
        "icons/pregnancy" to R.drawable.axess_icon_pregnancy,
        // Contraception: one tile per method.
        "icons/combined-pill" to R.drawable.axess_icon_combined_pill,
        "icons/mini-pill" to R.drawable.axess_icon_mini_pill,
        "icons/injection" to R.drawable.axess_icon_injection,
        "icons/implant" to R.drawable.axess_icon_implant,
        "icons/hormonal-coil" to R.drawable.axess_icon_hormonal_coil,
        "icons/copper-coil" to R.drawable.axess_icon_copper_coil,
        "icons/patch" to R.drawable.axess_icon_patch,
        "icons/ring" to R.drawable.axess_icon_ring,
        "icons/condoms" to R.drawable.axess_icon_condoms,
        "icons/emergency-pill" to R.drawable.axess_icon_emergency_pill,
        "icons/diaphragm" to R.drawable.axess_icon_diaphragm,
    )

    /**
     * Method illustrations that are given a neutral backing pill in the
     * consuming Composable. Every other tile is drawn without one.
     */
    private val BACKED: Set<Int> = setOf(
        R.drawable.axess_icon_combined_pill,
        R.drawable.axess_icon_mini_pill,
        R.drawable.axess_icon_injection,
        R.drawable.axess_icon_implant,
        R.drawable.axess_icon_hormonal_coil,
        R.drawable.axess_icon_copper_coil,
        R.drawable.axess_icon_patch,
        R.drawable.axess_icon_ring,
        R.drawable.axess_icon_condoms,
        R.drawable.axess_icon_emergency_pill,
        R.drawable.axess_icon_diaphragm,
    )

    /** True when this drawable needs the neutral illustration backing pill. */
    fun needsBacking(res: Int): Boolean = res in BACKED

    /** The asset names bundled in this build. */
    val names: Set<String>
        get() = ICONS.keys

    /** The bundled drawable for [name], or null when it is not bundled. */
    fun drawableOrNull(name: String?): Int? = name?.let { ICONS[normalise(it)] }

    /**
     * The bundled drawable for [name]; throws [IllegalArgumentException] when it
     * is not bundled. Prefer [drawableOrNull] unless a missing asset should fail
     * fast.
     */
    fun drawable(name: String): Int =
        drawableOrNull(name) ?: throw IllegalArgumentException("No axess art named \"$name\"")

    /** Trims the name and strips a leading slash and a .png suffix. */
    internal fun normalise(name: String): String =
        name.trim().removePrefix("/").removeSuffix(".png")
}
