/*
 * Enumerates the serializable timing modes stored with the thread reminder settings.
 */
package com.welrarix.axess.core.data

import kotlinx.serialization.Serializable

@Serializable
enum class ThreadReminderTiming { AFTER_BLEED, CALENDAR }
