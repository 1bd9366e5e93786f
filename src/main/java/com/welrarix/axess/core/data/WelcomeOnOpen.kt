package com.welrarix.axess.core.data

/**
 * Decides whether the welcome screen shows when the app opens.
 *
 * @param welcomeCompleted Whether the user has completed the welcome flow.
 * @param seenThisOpen Whether welcome has already been shown during this open.
 * @param openedToScreen Whether the launch was directed to a specific screen.
 */
object WelcomeOnOpen {
    /**
     * Shows only after welcome is completed, at most once per open, and never when the launch
     * targets a screen.
     */
    fun shows(
        welcomeCompleted: Boolean,
        seenThisOpen: Boolean,
        openedToScreen: Boolean,
    ): Boolean = welcomeCompleted && !seenThisOpen && !openedToScreen
}
