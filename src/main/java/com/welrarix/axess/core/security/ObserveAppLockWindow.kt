package com.welrarix.axess.core.security

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** False until the first activity of this process is observed. */
private var processStarted = false

/**
 * Locks the app ([AppLock.lock], a no-op while the lock is off) when the app starts afresh and
 * whenever [activity]'s window leaves the screen for the background; a stop that only recreates
 * the activity (a rotation, say) does not lock.
 */
fun observeAppLockWindow(activity: FragmentActivity) {
    if (!processStarted) {
        processStarted = true
        AppLock.lock(activity)
    }
    activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP && !activity.isChangingConfigurations) AppLock.lock(activity)
    })
}
