/*
 * Trims a partner name and lowercases it with the locale-neutral root locale.
 */
package com.welrarix.axess.core.data

import java.util.Locale

fun normalizedPartnerName(name: String): String =
    name.trim().lowercase(Locale.ROOT)
