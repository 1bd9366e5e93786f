package com.welrarix.axess.core

import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import com.welrarix.axess.core.security.findFragmentActivity
import java.util.Locale

object LocaleHelper {
    const val SUPPORT_NOTICE =
        "English is the source interface for this internal review. Other languages " +
            "preview draft interface labels, not a fully translated app. Clinical " +
            "information and guides remain in English. Use English restores the source " +
            "interface without deleting your records."

    /** Maps a language tag to a supported code, falling back to its language part, then "en". */
    fun supportedCode(tag: String): String {
        val codes = AppConstants.languages.map(AppConstants.Language::code)
        if (tag in codes) return tag
        // For example, "pt-BR" maps to "pt", and "de" maps to "en" because German is not listed.
        return Locale.forLanguageTag(tag).language.takeIf { it in codes }
            ?: "en"
    }

    /**
     * Wraps a base Context with a new configuration for the given locale.
     * On API 33 and above the context is returned unchanged.
     */
    fun wrap(context: Context, code: String): Context {
        // On API 33 and above, apply() sets per-app locales through LocaleManager, so no wrapping
        // is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return context

        val supportedCode = supportedCode(code)
        val locale = Locale.forLanguageTag(supportedCode)

        val config = Configuration(context.resources.configuration)
        config.setLocales(LocaleList(locale))
        // Sets right-to-left layout for locales such as ar, fa and ur.
        config.setLayoutDirection(locale)

        return context.createConfigurationContext(config)
    }

    /** Applies the locale choice to the current app session. */
    fun apply(context: Context, code: String) {
        val supportedCode = supportedCode(code)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val localeManager = checkNotNull(context.getSystemService(LocaleManager::class.java))
            val tags = LocaleList.forLanguageTags(supportedCode)
            // Only assigns when the value differs. Setting application locales triggers a
            // configuration change, which recreates activities.
            if (localeManager.applicationLocales != tags) {
                localeManager.applicationLocales = tags
            }
        } else {
            // Below API 33, recreate the activity when the language changes so its
            // resources are reloaded.
            val activity = context.findFragmentActivity() ?: return
            // Compares only the language part, so a "pt-BR" configuration already counts as "pt"
            // and the activity is not recreated.
            val current = activity.resources.configuration.locales[0].language
            if (current != supportedCode) activity.recreate()
        }
    }
}
