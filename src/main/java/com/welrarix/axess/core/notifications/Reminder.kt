package com.welrarix.axess.core.notifications

/**
 * Every posting reminder Axess can deliver, keyed by a stable ID and grouped into
 * a user-facing [NotificationPreferences.Category]. The category determines
 * whether the reminder is allowed to run.
 */
enum class Reminder(
    val id: Int,
    val category: NotificationPreferences.Category,
) {
    /**
     * Ids double as notification ids and fromId returns the first match, so they must stay unique.
     */
    DEPO(2101, NotificationPreferences.Category.CONTRACEPTION_STATUS),
    COC(2102, NotificationPreferences.Category.PILLS),
    POP(2103, NotificationPreferences.Category.PILLS),
    PREP(2104, NotificationPreferences.Category.PREP),
    STI_TEST(2105, NotificationPreferences.Category.STI_TESTING),
    CERVICAL_SCREENING(2106, NotificationPreferences.Category.CERVICAL_SCREENING),
    THREAD_CHECK(2107, NotificationPreferences.Category.THREAD_CHECK),
    /**
     * Shares STI_TESTING with STI_TEST, so one setting governs both.
     */
    HIV_SCREEN(2108, NotificationPreferences.Category.STI_TESTING),
    RING(2109, NotificationPreferences.Category.CONTRACEPTION_STATUS),
    PATCH(2110, NotificationPreferences.Category.CONTRACEPTION_STATUS),
    IMPLANT_CHANGE(2111, NotificationPreferences.Category.CONTRACEPTION_STATUS),
    HORMONAL_COIL_CHANGE(2112, NotificationPreferences.Category.CONTRACEPTION_STATUS),
    COPPER_COIL_CHANGE(2113, NotificationPreferences.Category.CONTRACEPTION_STATUS);

    /**
     * Every Category owns at least one entry here, so forCategory never returns an empty list.
     */
    companion object {
        fun fromId(id: Int): Reminder? = entries.firstOrNull { it.id == id }

        /** Reminders belonging to one user-facing category (a category can own several). */
        fun forCategory(category: NotificationPreferences.Category): List<Reminder> =
            entries.filter { it.category == category }
    }
}
