/*
 * Shows the profile-deleted string as a short toast for each Unit emitted by the collected flow.
 * The value carries no data, only the signal.
 */
package com.welrarix.axess.navigation

import android.content.Context
import android.widget.Toast
import com.welrarix.axess.R
import kotlinx.coroutines.flow.FlowCollector

class ProfileDeletedCollector(private val context: Context) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        Toast.makeText(
            context,
            context.getString(R.string.profile_deleted),
            Toast.LENGTH_SHORT,
        ).show()
    }
}
