package com.welrarix.axess.core.security

import android.content.Context
import android.content.ContextWrapper
import androidx.fragment.app.FragmentActivity

/**
 * The [FragmentActivity] this context belongs to, found by unwrapping [ContextWrapper]s, or null
 * when it belongs to none (an application or service context).
 */
fun Context.findFragmentActivity(): FragmentActivity? {
    var current: Context? = this
    while (current != null) {
        if (current is FragmentActivity) return current
        current = (current as? ContextWrapper)?.baseContext
    }
    return null
}
