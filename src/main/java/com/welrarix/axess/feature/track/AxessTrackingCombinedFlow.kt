package com.welrarix.axess.feature.track

import com.welrarix.axess.core.data.AxessProfileData
import com.welrarix.axess.core.data.AxessSources
import com.welrarix.axess.core.data.AxessTracking
import com.welrarix.axess.core.data.AxessTrackingMapper
import com.welrarix.axess.core.data.CocPillLog
import com.welrarix.axess.core.data.CycleDayLog
import com.welrarix.axess.core.data.DepoInjection
import com.welrarix.axess.core.data.OnboardingState
import com.welrarix.axess.core.data.PopPillLog
import com.welrarix.axess.core.data.PrepDoseLog
import com.welrarix.axess.core.data.SexDiaryEntry
import com.welrarix.axess.core.data.ThreadCheckLog

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

/**
 * Combines the tracker source flows into a single [AxessTracking]. The device is taken from the
 * thread check with the latest epoch day.
 */
@Suppress("UNCHECKED_CAST")
class AxessTrackingCombinedFlow(
    private val flows: Array<Flow<Any?>>,
) : Flow<AxessTracking> {
    override suspend fun collect(collector: FlowCollector<AxessTracking>) {
        // combine emits nothing until every flow has emitted once, then rebuilds on each new value
        // from any flow.
        combine(flows.asList()) { values ->
            val cervicalChecks = values[4] as List<ThreadCheckLog>
            // With no thread checks the device is null; on tied epoch days maxByOrNull keeps the
            // first.
            AxessTrackingMapper.build(
                AxessSources(
                    cycleDays = values[0] as List<CycleDayLog>,
                    cocPills = values[1] as List<CocPillLog>,
                    popPills = values[2] as List<PopPillLog>,
                    prepDoses = values[3] as List<PrepDoseLog>,
                    cervicalChecks = cervicalChecks,
                    depoInjections = values[5] as List<DepoInjection>,
                    diaryEntries = values[6] as List<SexDiaryEntry>,
                    profile = values[7] as AxessProfileData,
                    trackedMethods = (values[8] as OnboardingState).trackedContraceptionMethods,
                    healthConnectDevice = cervicalChecks
                        .maxByOrNull { it.epochDay }?.device,
                ),
            )
        }.collect(collector)
    }
}
