package com.welrarix.axess.core.data

import kotlinx.serialization.Serializable

/**
 * The reminder consent for one thread-check log: not yet answered, yes or no.
 */
@Serializable
enum class ThreadReminderConsent { UNDECIDED, YES, NO }
