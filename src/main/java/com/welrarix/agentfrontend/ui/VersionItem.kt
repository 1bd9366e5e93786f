package com.welrarix.agentfrontend.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.welrarix.agentfrontend.models.AgentSystemVersionSummary
import kotlin.jvm.internal.Lambda

class VersionItem(
    private val items: List<AgentSystemVersionSummary>,
    private val selectedVersion: String,
    private val onSelectVersion: (AgentSystemVersionSummary) -> Unit,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        var dirty = changed
        // A zero in these bits means the caller gave no change state for scope, so ask the
        // composer: 4 means changed, 2 means unchanged.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if ((changed and 48) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        var version: AgentSystemVersionSummary
        // 147 masks the change bits and the low force bit, so the body is skipped only when scope
        // and index both read unchanged and nothing forces a rerun.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // The index must lie within items, or this throws.
            version = this.items[index]
            composer.startReplaceGroup(-2068937099)
            sourceInformation(
                composer,
                "C*82@3786L28,82@3730L84:SystemPickerView.kt#crfuaf",
            )
            // Rows match on the version string, so equal strings select several rows.
            val selected = version.version == this.selectedVersion
            sourceInformationMarkerStart(
                composer,
                487451158,
                "CC(remember):SystemPickerView.kt#9igjgp",
            )
            // The click action is rebuilt when the callback or the version instance changes, or
            // when nothing is remembered yet. Otherwise the same lambda is reused, so VersionRow
            // receives a stable onSelect.
            val invalid = composer.changed(this.onSelectVersion) or
                    composer.changedInstance(version)
            val remembered = composer.rememberedValue()
            var action: Any?
            if (invalid || remembered === Composer.Companion.Empty) {
                action = SelectVersionAction(
                    onSelectVersion = this.onSelectVersion,
                    version = version,
                )
                composer.updateRememberedValue(action)
            } else {
                action = remembered
            }
            sourceInformationMarkerEnd(composer)
            @Suppress("UNCHECKED_CAST")
            VersionRow(
                version = version,
                isSelected = selected,
                onSelect = action as () -> Unit,
                composer = composer,
                changed = 0,
            )
            // This must close the group opened above, or group nesting breaks for later rows.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
