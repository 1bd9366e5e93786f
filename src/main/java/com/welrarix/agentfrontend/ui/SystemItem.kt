package com.welrarix.agentfrontend.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.welrarix.agentfrontend.models.AgentSystem
import kotlin.jvm.internal.Lambda

class SystemItem(
    private val items: List<AgentSystem>,
    private val selectedSystemSlug: String,
    private val onSelectSystem: (AgentSystem) -> Unit,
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
        var system: AgentSystem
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
            system = this.items[index]
            composer.startReplaceGroup(-166941390)
            sourceInformation(
                composer,
                "C*72@3201L26,72@3148L79:SystemPickerView.kt#crfuaf",
            )
            // Every system whose slug matches is marked, so duplicate slugs select several rows.
            val selected = system.slug == this.selectedSystemSlug
            sourceInformationMarkerStart(
                composer,
                -836667556,
                "CC(remember):SystemPickerView.kt#9igjgp",
            )
            // The click action is rebuilt when the callback or the system instance changes, or
            // when nothing is remembered yet. Otherwise the same lambda is reused, so SystemRow
            // receives a stable onSelect.
            val invalid = composer.changed(this.onSelectSystem) or
                    composer.changedInstance(system)
            val remembered = composer.rememberedValue()
            var action: Any?
            if (invalid || remembered === Composer.Companion.Empty) {
                action = SelectSystemAction(
                    onSelectSystem = this.onSelectSystem,
                    system = system,
                )
                composer.updateRememberedValue(action)
            } else {
                action = remembered
            }
            sourceInformationMarkerEnd(composer)
            @Suppress("UNCHECKED_CAST")
            SystemRow(
                system = system,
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
