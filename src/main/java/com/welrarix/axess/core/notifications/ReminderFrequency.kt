/*
 * Lists the reminder intensities a category can offer; each key is the string stored in
 * preferences, and labelRes is its default label.
 */
package com.welrarix.axess.core.notifications

import androidx.annotation.StringRes
import com.welrarix.axess.R

enum class ReminderFrequency(val key: String, @StringRes val labelRes: Int) {
    OFF("off", R.string.reminder_frequency_off),
    ONCE("once", R.string.reminder_frequency_once),
    GENTLE("gentle", R.string.reminder_frequency_gentle),
    STANDARD("standard", R.string.reminder_frequency_standard),
}
