package com.welrarix.axess.feature.track

import com.welrarix.axess.core.data.AxessMethod
import com.welrarix.axess.core.data.PillMark

import java.time.LocalDate

internal class AxessTrackingViewModelSetPill3(private val method: AxessMethod, private val model: AxessTrackingViewModel, private val mark: PillMark?, private val date: LocalDate, private val onSaved: () -> Unit) {
    suspend operator fun invoke() {
        require(method.isPill)
        val current = model.savedMethods()
        // Only a non-null mark adds the pill; clearing a mark never adds it.
        val updated = if (mark != null && method !in current) current + method else current
        // Identity check skips the save when the list is unchanged.
        if (updated !== current) model.saveMethods(updated)
        model.savePillLocked(method, date.toEpochDay(), mark)
        onSaved()
    }
}
