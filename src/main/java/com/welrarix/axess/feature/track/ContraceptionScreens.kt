package com.welrarix.axess.feature.track

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welrarix.axess.R
import com.welrarix.axess.core.data.AxessContent
import com.welrarix.axess.core.data.AxessContentRepository
import com.welrarix.axess.core.data.AxessTracking

const val ARTICLE_CHOOSING = "choosing"
const val ARTICLE_OTHER_PILLS = "other-pills"
const val ARTICLE_WITHDRAWAL = "withdrawal"

// Loads the app content once per context.
@Composable
fun rememberContent(): AxessContent {
    val context = LocalContext.current
    return remember(context) { AxessContentRepository.get(context) }
}

// === Contraception: options + the two important notes ===

@Composable
fun ContraceptionScreen() {
    val model = LocalAxessTracking.current
    val nav = LocalAxessNav.current
    val content = rememberContent()
    val tracking = model.tracking.collectAsStateWithLifecycle().value
    if (tracking == null) { AxessLoading(); return }
    val saved = tracking.methods
    // Starts expanded only when nothing is saved yet. The initial value is read once, so saving a
    // choice later does not collapse the list on its own.
    val openAll = rememberSaveable { mutableStateOf(saved.isEmpty()) }

    AxessPage(stringResource(R.string.contraception_title), icon = "icons/contraception") {
        ContraException()
        NfpNote()
        // With no saved methods the full list always shows, even after Done, because the summary
        // needs at least one choice.
        if (saved.isNotEmpty() && !openAll.value) {
            // Slim summary: just your current choices, with a calm way to look again.
            Outlined(onClick = { openAll.value = true },
                modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.button_edit_choices)) }
            saved.forEach { m ->
                val method = content.findContraceptionMethods().firstOrNull { it.id.value == m.methodId }
                // Falls back to the raw stored id when the content has no method with that id.
                val label = method?.name ?: m.methodId
                AxessCard { Text(label, style = MaterialTheme.typography.titleMedium) }
            }
        } else {
            Text(stringResource(R.string.contraception_body))
            Text(stringResource(R.string.contraception_select), color = AxessColors.InkMuted)
            // Only the most recently tapped option shows a note, on select or deselect. Plain
            // remember means the note is lost on rotation.
            val tapped = remember { mutableStateOf<String?>(null) }
            content.findContraceptionMethods().forEach { m ->
                val idStr = m.id.value
                val isSel = saved.any { it.methodId == idStr }
                AxessOptionCard(label = m.name, selected = isSel, onClick = {
                    model.saveMethods(toggleContraceptionMethod(saved, idStr))
                    tapped.value = idStr
                })
                if (tapped.value == idStr) {
                    // Ids are matched as literal strings, so they must match the content ids
                    // exactly.
                    when (idStr) {
                        "withdrawal", "other" -> ReviewNote(stringResource(R.string.slug_review))
                        "abstinence" -> ReviewNote(stringResource(R.string.message_key_three_period))
                    }
                }
            }
            Button(onClick = { openAll.value = false }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.button_done))
            }
        }
        LineList(listOf(
            stringResource(R.string.contraception_clinician),
            stringResource(R.string.contraception_preferences),
            stringResource(R.string.contraception_reminder),
        ))
        PrivacyNote()
        Disclaimer(content)
        ContraceptionMoreCard(tracking = tracking)
    }
}

@Composable
private fun ContraException() {
    AxessCard(border = false,
        background = AxessColors.GoodBg,
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }
    ) { Text(stringResource(R.string.contraception_exceptionnot)) }
}

@Composable
private fun NfpNote() {
    AxessCard { Text(stringResource(R.string.contraception_naturalnot)) }
}
