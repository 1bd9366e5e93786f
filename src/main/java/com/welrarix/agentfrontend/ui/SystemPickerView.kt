/*
 * Shows a modal dialog for choosing an agent system and one of its versions, reporting each tap
 * through callbacks rather than holding a selection itself. SystemPickerView settles which system
 * counts as selected and hands it to SystemPickerDialogContent. That content lists the systems and
 * that system's versions in two height-capped lazy lists. Both row kinds go through PickerRow. The
 * caller must feed the new slug and version back in for the radio marks to move.
 */
package com.welrarix.agentfrontend.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.welrarix.agentfrontend.models.AgentSystem
import com.welrarix.agentfrontend.models.AgentSystemVersionSummary

/**
 * A dialog to pick the agent system and its version. Rows select by [AgentSystem.slug] and by
 * [AgentSystemVersionSummary.version]; the versions listed are the selected system's.
 */
@Composable
fun SystemPickerView(
    systems: List<AgentSystem>,
    selectedSystemSlug: String?,
    selectedVersion: String?,
    isLoading: Boolean,
    onSelectSystem: (AgentSystem) -> Unit,
    onSelectVersion: (AgentSystemVersionSummary) -> Unit,
    onDismiss: () -> Unit,
) {
    // An unknown or null slug falls back to the first system: with systems a and b and slug x, a
    // is marked and its versions are listed. An empty list shows no dialog at all.
    val selectedSystem = systems.firstOrNull { it.slug == selectedSystemSlug } ?: systems.firstOrNull() ?: return
    // A back press or a tap outside goes to onDismiss, the same as Done.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(20.dp)) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A null version becomes an empty string, which marks only a version whose string
                // is empty.
                SystemPickerDialogContent(
                    isLoading = isLoading,
                    systems = systems,
                    selectedSystemSlug = selectedSystem.slug,
                    onSelectSystem = onSelectSystem,
                    selectedSystem = selectedSystem,
                    selectedVersion = selectedVersion.orEmpty(),
                    onSelectVersion = onSelectVersion,
                    onDismiss = onDismiss,
                )
            }
        }
    }
}

/** The dialog's column: the systems, the selected system's versions and Done. */
@Composable
internal fun ColumnScope.SystemPickerDialogContent(
    isLoading: Boolean,
    systems: List<AgentSystem>,
    selectedSystemSlug: String,
    onSelectSystem: (AgentSystem) -> Unit,
    selectedSystem: AgentSystem,
    selectedVersion: String,
    onSelectVersion: (AgentSystemVersionSummary) -> Unit,
    onDismiss: () -> Unit,
) {
    Text("Agent", style = MaterialTheme.typography.titleMedium)
    // The bar shows above the list while loading, and systems already known stay listed and
    // selectable.
    if (isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
    // The list is capped at 240dp and scrolls when the systems need more height.
    LazyColumn(Modifier.heightIn(max = 240.dp)) {
        // Rows are keyed through each system's slug, and all share the single null content type
        // from SystemsDefaultContentType.
        items(
            count = systems.size,
            key = SystemsKey(key = { it.slug }, items = systems),
            contentType = SystemsContentType(contentType = SystemsDefaultContentType, items = systems),
        ) { index ->
            // The index must lie within systems. Every system whose slug matches is marked.
            val system = systems[index]
            val selected = system.slug == selectedSystemSlug
            // Rebuilt only when the callback or the system changes, so SystemRow gets a stable onSelect.
            val action = remember(onSelectSystem, system) { SelectSystemAction(onSelectSystem = onSelectSystem, system = system) }
            SystemRow(system = system, isSelected = selected, onSelect = action)
        }
    }
    // These are the resolved system's versions, so a fallback system shows its own. If it has
    // none, neither the heading nor the list appears.
    val versions = selectedSystem.versions
    if (versions.isNotEmpty()) {
        Text("Version", style = MaterialTheme.typography.titleSmall)
        LazyColumn(Modifier.heightIn(max = 200.dp)) {
            items(
                count = versions.size,
                key = VersionsKey(key = { it.version }, items = versions),
                contentType = VersionsContentType(contentType = VersionsDefaultContentType, items = versions),
            ) { index ->
                // Rows match on the version string, so equal strings select several rows.
                val version = versions[index]
                // If the selected version is missing from this system, every row stays unmarked.
                val selected = version.version == selectedVersion
                val action = remember(onSelectVersion, version) { SelectVersionAction(onSelectVersion = onSelectVersion, version = version) }
                VersionRow(version = version, isSelected = selected, onSelect = action)
            }
        }
    }
    // Done only closes the dialog, since every choice was already reported when its row was
    // tapped.
    TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("Done") }
}

/** One system: a radio button, its name and slug. */
@Composable
internal fun SystemRow(system: AgentSystem, isSelected: Boolean, onSelect: () -> Unit) {
    // A system without a name shows its slug as the title with no subtitle, so the slug never
    // appears twice. A named system shows its name over its slug.
    PickerRow(title = system.name ?: system.slug, subtitle = system.slug.takeIf { system.name != null }, isSelected, onSelect)
}

/** One version: a radio button and its label. */
@Composable
internal fun VersionRow(version: AgentSystemVersionSummary, isSelected: Boolean, onSelect: () -> Unit) {
    // Without a label, a version reads as, for example, Version 3 for the version string 3.
    PickerRow(title = version.label ?: "Version ${version.version}", subtitle = null, isSelected, onSelect)
}

/**
 * The whole row is the click target and carries radio semantics. The RadioButton gets no onClick,
 * so it only shows the state and taps land on the row.
 */
@Composable
private fun PickerRow(title: String, subtitle: String?, isSelected: Boolean, onSelect: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.RadioButton, onClick = onSelect).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = isSelected, onClick = null)
        Column(Modifier.padding(start = 8.dp)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
