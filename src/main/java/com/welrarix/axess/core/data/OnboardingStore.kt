package com.welrarix.axess.core.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * A single top-level delegate means only one DataStore opens the "axess_onboarding" file.
 */
val Context.onboardingDataStore: DataStore<Preferences> by preferencesDataStore(name = "axess_onboarding")
