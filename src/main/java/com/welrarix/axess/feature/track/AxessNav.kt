package com.welrarix.axess.feature.track

import java.time.LocalDate

/**
 * Navigation + host-action SPI, supplied by the app.
 */
interface AxessNav {
    /**
     * Routes are plain strings; the app's implementation decides what each one resolves to.
     */
    fun push(route: String)            // push a route onto the stack
    fun back()
    fun openDay(date: LocalDate)
    /** Open the log editor, anchored to [section] when given. */
    fun openLog(date: LocalDate, section: LogSection? = null)
    fun openArticle(id: String)
    fun replayWelcome()
    /** Execute a platform action ([AxessAction]). */
    fun act(action: String)
    fun toast(message: String)
    fun openUrl(url: String)
}
