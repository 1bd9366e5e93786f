/*
 * Enumerates calendar key entries, each paired with a string resource for its caption.
 */
package com.welrarix.axess.feature.track

import com.welrarix.axess.R

/**
 * label is a resource id rather than text, so it must be resolved before display.
 */
enum class CalKey(val label: Int) {
    PROTECTED(R.string.calendar_key_protected),
    BUILDING(R.string.calendar_key_building),
    CONDOMS(R.string.calendar_key_condoms),
    GUESS(R.string.calendar_key_guess),
    PILL_TAKEN(R.string.calendar_key_pill_taken),
    PILL_FORGOTTEN(R.string.calendar_key_pill_forgotten),
    SEX(R.string.calendar_key_sex),
    PAIN(R.string.calendar_key_pain),
}
