// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics is not served here). It
// has only the members the app calls and keeps what it is given in memory; nothing leaves the
// process.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

/** Records user properties and logged events in memory, in the order they arrive. */
class FirebaseAnalytics private constructor() {
    /** The current user properties; a null value clears one. */
    val userProperties: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()

    /** Every logged event as (name, parameters). */
    val events: MutableList<Pair<String, Bundle?>> = java.util.concurrent.CopyOnWriteArrayList()

    /** Sets the user property [name] to [value], or clears it when [value] is null. */
    fun setUserProperty(name: String, value: String?) {
        if (value == null) userProperties.remove(name) else userProperties[name] = value
    }

    /** Records the event [name] with its [params]. */
    fun logEvent(name: String, params: Bundle?) {
        events += name to params
    }

    companion object {
        private val instance = FirebaseAnalytics()

        /** The process-wide instance. */
        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
