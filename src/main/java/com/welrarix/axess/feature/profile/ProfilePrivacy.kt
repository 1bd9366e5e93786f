/*
 * Holds fixed privacy texts for the profile screen and the link to the full privacy policy.
 */
package com.welrarix.axess.feature.profile

object ProfilePrivacy {
    /**
     * Explains how recording dates or notes helps users, and that recording is optional and
     * separate from reminders.
     */
    const val USEFULNESS =
        "Recording dates or notes can help you look back at your own history in the calendar. You choose what to record, and you can use information and services without tracking. Recording more does not confirm protection or improve a diagnosis. Reminders are a separate choice."

    /**
     * States which data stays on the device and which data is sent off it.
     */
    const val NOTICE =
        "No account or email is needed to use the app. Tracker and diary records are stored on this device. Coarse usage analytics, including your selected region and age band, are sent to help understand app use. Messages you choose to send in chat and feedback are sent to the service; they do not stay only on your device. You can skip optional setup questions."

    /**
     * Link to the full privacy policy.
     */
    const val POLICY_URL = "https://www.service-host.example/app/privacy/"
}
