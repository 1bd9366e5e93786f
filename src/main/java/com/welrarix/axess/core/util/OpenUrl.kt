package com.welrarix.axess.core.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens [url] outside the app: `tel:` in the dialler, `sms:` in the messaging app, anything else
 * with ACTION_VIEW. Returns false when the url is blank or no app can open it.
 */
fun Context.tryOpenUrl(url: String): Boolean {
    if (url.isBlank()) return false
    val uri = Uri.parse(url.trim())
    val action = when (uri.scheme?.lowercase()) {
        "tel" -> Intent.ACTION_DIAL
        "sms", "smsto" -> Intent.ACTION_SENDTO
        else -> Intent.ACTION_VIEW
    }
    // A context that is not an activity needs a new task to start one.
    val intent = Intent(action, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return try {
        startActivity(intent)
        true
    } catch (_: ActivityNotFoundException) {
        false
    }
}

/** Opens [url] from [context]; see [tryOpenUrl]. Nothing happens when no app can open it. */
fun openUrl(context: Context, url: String) {
    context.tryOpenUrl(url)
}
