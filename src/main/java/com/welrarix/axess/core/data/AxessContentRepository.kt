package com.welrarix.axess.core.data

import android.content.Context

/**
 * The shipped content file, parsed from `assets/axess_content.json`.
 * Loaded once and kept for the life of the process.
 */
object AxessContentRepository {
    /**
     * Needed for the unlocked first read in get, so a thread never sees a half-built cached value.
     */
    @Volatile
    private var cached: AxessContent? = null

    fun get(context: Context): AxessContent =
        cached ?: synchronized(this) {
            // Checked again under the lock, so callers racing on the first call parse the file
            // only once.
            cached ?: load(context.applicationContext).also { cached = it }
        }

    private fun load(context: Context): AxessContent {
        val json = context.assets.open(AxessContent.ASSET)
            .bufferedReader(Charsets.UTF_8)
            .use { it.readText() }
        return AxessContent.decode(json)
    }
}
