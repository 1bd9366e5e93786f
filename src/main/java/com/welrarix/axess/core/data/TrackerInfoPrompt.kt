/*
 * Fixed help prompts, each pairing a question-style label with a plain-language answer in
 * explanation. The text lives only in the enum constants, so changing the wording or adding a
 * prompt means editing a constant that carries both strings.
 */
package com.welrarix.axess.core.data

enum class TrackerInfoPrompt(val label: String, val explanation: String) {
    DIARY_TIME("Why do we ask the time?", "Some options are time-limited. Emergency contraception works best the sooner it's taken and can be used up to 3 to 5 days after sex, depending on the type. PEP (medicine to help prevent HIV) has to start within 72 hours. Knowing the time helps a clinician work out what's still an option for you. You can leave it if you're not sure."),
    NEW_PARTNER_TESTING("Why test after a new partner?", "Most STIs have no symptoms, so testing is the only way to know. Waiting about 2 weeks after sex means a test can pick up chlamydia and gonorrhoea reliably. Testing after each new partner looks after you and them. It's free and confidential with axess."),
    PERIOD_START("What counts as the start of my period?", "Day 1 is the first day you bleed properly (not spotting, and not the day bleeding stops). Count from there so your cycle length and predictions stay accurate.")
}
