package com.welrarix.axess.feature.track

import com.welrarix.axess.navigation.Routes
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

    /** Open the tracker of method [id] (the "track this" action of its information page). */
    fun openTrackingCta(id: String) = push(Routes.method(id))

    /** Talk to someone about a method: book a face-to-face appointment. */
    fun openTalkCta() = act(AxessAction.BOOK)

    /** Urgent help and support resources. */
    fun openResources() = act(AxessAction.URGENT)
}
