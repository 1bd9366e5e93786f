package com.welrarix.axess.core.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * The top-level delegate keeps one DataStore per process; two instances on one file would throw.
 */
private val Context.trackerDataStore by preferencesDataStore(name = "axess_trackers")
