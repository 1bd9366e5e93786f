package com.welrarix.axess.feature.track

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrarix.axess.R
import com.welrarix.axess.core.data.AxessContent
import com.welrarix.axess.core.data.AxessDay
import com.welrarix.axess.designsystem.AxessKitChip
import com.welrarix.axess.navigation.Routes
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessLilacTone
import java.time.LocalDate

@Composable
private fun LogSheetQuestions(
    day: MutableState<AxessDay>,
    model: AxessTrackingViewModel,
    date: LocalDate,
    onDone: () -> Unit,
    nav: AxessNav,
    content: AxessContent,
) {
    // Every edit replaces day.value with a new AxessDay, so the change goes through the
    // MutableState setter.
    fun mark(update: AxessDay.() -> AxessDay) { day.value = day.value.update() }

    // Toggling sex clears any earlier condom answer.
    AxessKitChip(stringResource(R.string.log_had_sex), selected = day.value.sex, onClick = {
        mark { copy(sex = !(this.sex == true), condom = null) }
    })
    // The condom question shows only when sex is exactly true. Null and false both hide it.
    if (day.value.sex == true) {
        Text(stringResource(R.string.diary_condom_question),
            modifier = Modifier.padding(top = 12.dp, bottom = 8.dp),
            color = axessInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        ChipRow {
            // Condom starts as null, so neither chip is selected until one is tapped. Tapping the
            // selected chip again keeps its answer.
            AxessKitChip(stringResource(R.string.track_yes),
                selected = day.value.condom == true, onClick = { mark { copy(condom = true) } },
                role = Role.RadioButton)
            AxessKitChip(stringResource(R.string.track_no),
                selected = day.value.condom == false, onClick = { mark { copy(condom = false) } },
                role = Role.RadioButton)
        }
        // Without a condom, point to emergency contraception and PEP.
        if (day.value.condom == false) {
            Column(
                Modifier
                    .padding(top = 8.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(axessLilacTone)
                    .padding(12.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                // The content.emergency.text value fills the placeholder in the worried_pregnancy
                // string.
                BodyText(
                    stringResource(R.string.worried_pregnancy, content.emergency.text),
                    size = 14,
                )
                LinkText(stringResource(R.string.read_about_ec)) {
                    // Each link here hands the same model, date, onDone and day to
                    // logSheetSaveThen. Only the navigation step in the last lambda differs.
                    logSheetSaveThen(model, date, onDone, day) { nav.openArticle(content.emergency.article) }
                }
                BodyText(stringResource(R.string.worried_hiv), size = 14)
                LinkText(stringResource(R.string.action_about_pep)) {
                    logSheetSaveThen(model, date, onDone, day) { nav.act("pep") }
                }
            }
        }
        // Save the day, then open a diary entry for this date.
        LinkText(stringResource(R.string.log_add_to_diary)) {
            logSheetSaveThen(model, date, onDone, day) {
                nav.push(Routes.diaryEntry(date = date))
            }
        }
    }
}
