/*
 * Holds whether cover applies, optionally until a date and why.
 */
package com.welrarix.axess.core.data

import java.time.LocalDate

data class Cover(val covered: Boolean, val until: LocalDate? = null, val reason: ProtectionReason? = null)
