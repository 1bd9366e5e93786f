package com.welrarix.agentfrontend.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import com.welrarix.agentfrontend.models.AgentSystem
import com.welrarix.agentfrontend.models.AgentSystemVersionSummary

/**
 * Holds the dialog state fixed at construction and hands it, with the column scope, composer and
 * change flags, to SystemPickerDialogContent. A new instance is needed whenever any of these
 * values changes.
 */
internal class SystemPickerDialogColumnContent(
    private val flag: Boolean,
    private val systems: List<AgentSystem>,
    private val selectedSystemSlug: String,
    private val onSelectSystem: (AgentSystem) -> Unit,
    private val selectedSystem: AgentSystem,
    private val selectedVersion: String,
    private val onSelectVersion: (AgentSystemVersionSummary) -> Unit,
    private val onDismiss: () -> Unit,
) : Function3<ColumnScope, Composer, Int, Unit> {

    override fun invoke(
        columnScope: ColumnScope,
        composer: Composer,
        changed: Int,
    ) {
        SystemPickerDialogContent(
            flag = this.flag,
            systems = this.systems,
            selectedSystemSlug = this.selectedSystemSlug,
            onSelectSystem = this.onSelectSystem,
            selectedSystem = this.selectedSystem,
            selectedVersion = this.selectedVersion,
            onSelectVersion = this.onSelectVersion,
            onDismiss = this.onDismiss,
            columnScope = columnScope,
            composer = composer,
            changed = changed,
        )
    }
}
