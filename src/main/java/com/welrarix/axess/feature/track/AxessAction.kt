package com.welrarix.axess.feature.track

/** Platform action ids the UI can request via [AxessNav.act]. */
object AxessAction {
    /**
     * Values are passed verbatim to act, so renaming one changes what the host receives.
     */
    const val CLINIC = "clinic"
    const val CONTACTS = "contacts"
    const val URGENT = "urgent"
    const val PEP = "pep"
    const val EC = "ec"
    const val EC_FIND = "ecfind"
    const val BOOK = "book"
    const val KIT = "kit"
}
