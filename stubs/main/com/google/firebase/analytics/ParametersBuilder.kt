// Stand-in for Firebase Analytics' ParametersBuilder (the library is not served here): collects
// string event parameters into a Bundle.
package com.google.firebase.analytics

import android.os.Bundle

/** Collects event parameters for [FirebaseAnalytics.logEvent]. */
class ParametersBuilder {
    /** The parameters collected so far. */
    val bundle: Bundle = Bundle()

    /** Adds the string parameter [key] = [value]. */
    fun param(key: String, value: String) {
        bundle.putString(key, value)
    }
}
