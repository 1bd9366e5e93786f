package com.welrarix.axess.core.notifications

import android.content.BroadcastReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// runs the block off the main thread and finishes the receiver's pending result afterwards
fun BroadcastReceiver.trackerWork(block: suspend () -> Unit) {
    val pending = goAsync()
    CoroutineScope(Dispatchers.IO).launch {
        // finish sits in finally so the pending broadcast is released even if the block fails.
        try { TrackerReminderManager.safely(block) } finally { pending?.finish() }
    }
}
