package com.welrarix.axess.feature.track

import com.welrarix.axess.core.data.AxessDay
import org.junit.Assert.assertEquals
import org.junit.Test

/** The feelings chips' rule: "I'm fine" stands alone, and the mood lives only with "Mood changes". */
class LogSheetRulesTest {
    @Test
    fun imFineClearsTheRestAndDroppingMoodChangesClearsTheMood() {
        val moody = AxessDay(symptoms = listOf("Cramps", SYMPTOM_MOOD), mood = 3)
        assertEquals(AxessDay(symptoms = listOf(SYMPTOM_FINE)), toggleSymptom(moody, SYMPTOM_FINE))
        assertEquals(AxessDay(symptoms = listOf("Cramps")), toggleSymptom(moody, SYMPTOM_MOOD))
        assertEquals(listOf("Headache"), toggleSymptom(AxessDay(symptoms = listOf(SYMPTOM_FINE)), "Headache").symptoms)
    }
}
