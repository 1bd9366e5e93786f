/*
 * Runs a three-step symptom checker: a red-flag screening question, then a symptom checklist, then
 * a result card with actions and links. Three saveable values decide which step is drawn: urgent
 * stays null until the screening question is answered, selected holds the ticked symptom ids, and
 * done marks that the result should show. An optional StateFlow of SymptomState can jump straight
 * to the result by writing those same values. SymptomResult.of turns urgency plus the selected ids
 * into the title, text, tone and actions shown.
 */
package com.welrarix.axess.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrarix.axess.R
import com.welrarix.axess.designsystem.AxessChoice
import com.welrarix.axess.designsystem.AxessCta
import com.welrarix.axess.designsystem.AxessKitChip
import com.welrarix.axess.designsystem.AxessPressCard
import com.welrarix.axess.designsystem.AxessTone
import com.welrarix.axess.feature.track.ActionButtons
import com.welrarix.axess.feature.track.AxessPage
import com.welrarix.axess.feature.track.CardTitle
import com.welrarix.axess.feature.track.LinkText
import com.welrarix.axess.feature.track.LocalAxessNav
import com.welrarix.axess.feature.track.SourceNote
import com.welrarix.axess.navigation.Routes
import com.welrarix.axess.ui.theme.axessBlush
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessPaper
import kotlinx.coroutines.flow.StateFlow

/**
 * Pairs of stable id and label resource; the ids are what gets stored in selected and passed to
 * SymptomResult.of, and the list order is the order the choices appear.
 */
private val SYMPTOMS = listOf("discharge" to R.string.symptoms_discharge, "peeing" to R.string.symptoms_peeing, "sores" to R.string.symptoms_sores, "pain" to R.string.symptoms_pain, "bleeding" to R.string.symptoms_bleeding, "pregnancy" to R.string.symptoms_pregnancy)

@Composable
fun SymptomCheckerScreen(onFindServices: () -> Unit, override: StateFlow<SymptomState>? = null) {
    // Three-valued: null means the screening question is unanswered, true means a red flag was
    // reported, false means none was and the checklist applies.
    var urgent by rememberSaveable { mutableStateOf<Boolean?>(null) }
    var selected by rememberSaveable { mutableStateOf(emptyList<String>()) }
    var done by rememberSaveable { mutableStateOf(false) }
    // Keyed on the flow instance, so a new flow restarts collection, and a null flow collects
    // nothing. An emission with redFlag forces the urgent result. Otherwise any stated symptoms
    // replace selected and show the result, so painPeeing plus sores gives [peeing, sores]. An
    // emission with neither leaves the screen as it is.
    LaunchedEffect(override) {
        override?.collect { state ->
            val stated = listOfNotNull(
                "discharge".takeIf { state.discharge },
                "peeing".takeIf { state.painPeeing },
                "sores".takeIf { state.sores },
                "pain".takeIf { state.pelvicPain },
                "pregnancy".takeIf { state.pregnancyRisk },
            )
            when {
                state.redFlag -> { urgent = true; done = true }
                stated.isNotEmpty() -> { urgent = false; selected = stated; done = true }
            }
        }
    }
    // Recomputed on every recomposition; a null urgent counts as not urgent, and the list becomes
    // a set, so tick order does not matter.
    val result = SymptomResult.of(urgent == true, selected.toSet())
    val nav = LocalAxessNav.current
    AxessPage(title = stringResource(R.string.symptoms_title), intro = stringResource(R.string.symptoms_intro), art = "icons/symptom-checker") {
        when {
            urgent == null -> AxessPressCard(tone = AxessTone.INK) {
                CardTitle(stringResource(R.string.symptoms_first), axessPaper, 18)
                Column(modifier = Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    listOf(R.string.symptoms_flag_pain, R.string.symptoms_flag_bleeding,
                        R.string.symptoms_flag_fever, R.string.symptoms_flag_unsafe).forEach { item ->
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            // Bullet dot
                            Box(modifier = Modifier.padding(top = 7.dp).size(6.dp).background(axessBlush, CircleShape))
                            Text(stringResource(item), color = axessPaper, fontSize = 16.sp)
                        }
                    }
                }
                Row(modifier = Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Yes skips the checklist, because setting done as well makes the result
                    // branch show at once.
                    AxessKitChip(label = stringResource(R.string.symptoms_yes), selected = false, onClick = { urgent = true; done = true }, role = Role.Button)
                    // No leaves done false, so the next composition falls to the checklist branch.
                    AxessKitChip(label = stringResource(R.string.symptoms_no), selected = false, onClick = { urgent = false }, role = Role.Button)
                }
            }
            // Reached after a red flag, or once the checklist or the override sets done; urgent is
            // non-null here.
            urgent == true || done -> {
                AxessPressCard(tone = result.tone) {
                    Text(stringResource(result.title), color = result.tone.content, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                    Text(stringResource(result.text), color = result.tone.content, fontSize = 16.sp, modifier = Modifier.padding(top = 8.dp))
                }
                ActionButtons(actions = result.actions, modifier = Modifier.padding(top = 16.dp))
                // The STI reading link is offered only with the non-urgent result.
                if (urgent != true) LinkText(stringResource(R.string.symptoms_read_stis), onClick = { nav.push(Routes.libraryCategory("stis")) }, modifier = Modifier.align(Alignment.CenterHorizontally))
                LinkText(stringResource(R.string.symptoms_find_services), onClick = onFindServices, modifier = Modifier.align(Alignment.CenterHorizontally))
                // Clearing all three values returns to the screening card, since urgent is null
                // again.
                LinkText(stringResource(R.string.symptoms_start_again), onClick = { selected = emptyList(); urgent = null; done = false }, modifier = Modifier.align(Alignment.CenterHorizontally))
            }
            else -> {
                Text(stringResource(R.string.symptoms_tick), color = axessInk, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(bottom = 12.dp))
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each tap toggles the id, removing it when present and appending it
                    // otherwise, so an id never appears twice.
                    SYMPTOMS.forEach { (id, label) ->
                        AxessChoice(label = stringResource(label), selected = id in selected,
                            onClick = { selected = if (id in selected) selected - id else selected + id })
                    }
                }
                // Continuing with nothing ticked is allowed; SymptomResult.of then receives an
                // empty set.
                AxessCta(stringResource(R.string.symptoms_see_what), onClick = { done = true }, modifier = Modifier.padding(top = 20.dp))
            }
        }
        // This sits outside the when, so the source note shows under every step.
        SourceNote(stringResource(R.string.symptoms_source))
    }
}
