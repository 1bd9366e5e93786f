package com.welrarix.axess.feature.track

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrarix.axess.R
import com.welrarix.axess.core.data.AxessDay
import com.welrarix.axess.core.data.AxessProtection
import com.welrarix.axess.core.data.AxessTracking
import com.welrarix.axess.core.data.ProtectionStatus
import com.welrarix.axess.designsystem.AxessPrimaryCta
import com.welrarix.axess.designsystem.axessBorderWidth
import com.welrarix.axess.ui.theme.axessInk
import java.time.LocalDate

private val MOODS = listOf("😄", "🙂", "😐", "🙁", "😠")

@Composable
private fun ColumnScope.daySheetContent(
    isFuture: Boolean,
    isGuess: Boolean,
    tracking: AxessTracking,
    day: AxessDay,
    date: LocalDate,
    contraceptives: List<Contraceptive>,
    today: LocalDate?,
    context: Context,
    nav: AxessNav,
    onOpenDiary: () -> Unit,
    onEditDay: (LocalDate) -> Unit,
) {
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // The day sheet lays out only the rows the day holds — the labels sit in one
        // column, the content in the next.
        val rows = buildList<Pair<Int, @Composable () -> Unit>> {
            day.bleeding?.let { bleeding -> add(R.string.day_row_bleeding to @Composable { bleedingContent(bleeding) }) }
            day.pain?.let { pain -> add(R.string.day_row_pain to @Composable { painContent(pain) }) }
            // Mood is an index into MOODS, so 0 is the first face; any value outside 0..4 drops
            // the row without error.
            day.mood?.let { mood ->
                MOODS.getOrNull(mood)?.let { em ->
                    add(R.string.day_row_mood to @Composable { moodContent(em) })
                }
            }
            // "Mood changes" is left out of the symptom list, so a day holding only that symptom
            // shows no felt row.
            val shown = day.symptoms.filter { it != "Mood changes" }
            if (shown.isNotEmpty()) add(R.string.day_row_felt to @Composable { symptomsContent(shown) })
            // A logged pill is hidden once the user no longer tracks the pill.
            if (day.pill != null && tracking.onPill) add(R.string.day_row_pill to @Composable { pillContent(day) })
            if (day.prep) add(R.string.day_row_prep to @Composable { dayRowPrepContent() })
            day.threads?.let { t -> add(R.string.day_row_threads to @Composable { threadsContent(t) }) }
            // Protection is shown only for days that are not in the future, with a known
            // status, and only to a user who tracks pregnancy.
            val protection = if (isFuture) {
                null
            } else {
                // A non-future day needs today to be non-null here; a null today throws rather
                // than hiding the row.
                AxessProtection.on(tracking, date, today!!)
            }
            if (protection != null && protection.status != ProtectionStatus.UNKNOWN && tracking.tracksPregnancy) {
                add(R.string.day_row_protection to @Composable { protectionContent(protection) })
            }
            // The sex row appears whenever contraceptives are logged, even if day.sex is false.
            if (day.sex || contraceptives.isNotEmpty()) add(R.string.day_row_sex to @Composable {
                sexContent(contraceptives, context, day)
            })
        }
        // Future days show only the notice, even when rows were built for them.
        if (isFuture) {
            Column(Modifier.padding(vertical = 16.dp)) {
                BodyText(stringResource(R.string.day_future), size = 16)
                if (isGuess) BodyText(stringResource(R.string.day_future_guess), Modifier.padding(top = 8.dp))
            }
        } else if (rows.isEmpty()) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    stringResource(R.string.day_nothing),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    color = axessInk,
                )
                AxessPrimaryCta(
                    text = stringResource(R.string.day_add_something),
                    onClick = { onEditDay(date) },
                    modifier = Modifier.padding(top = 16.dp),
                )
            }
        } else {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.White)
                    .border(axessBorderWidth, axessInk, RoundedCornerShape(20.dp)),
            ) {
                rows.forEachIndexed { i, (labelRes, content) ->
                    if (i > 0) HorizontalDivider(color = axessInk.copy(alpha = 0.1f), thickness = 2.dp)
                    Row(
                        Modifier.padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The fixed 92dp label width keeps every row's content starting at the
                        // same x.
                        Text(
                            stringResource(labelRes),
                            Modifier.width(92.dp).padding(top = 2.dp),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            color = axessInk,
                        )
                        // weight(1f) gives the content whatever width the label and spacing leave.
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { content() }
                    }
                }
            }
            AxessPrimaryCta(
                text = stringResource(R.string.day_edit),
                onClick = { onEditDay(date) },
                modifier = Modifier.padding(top = 16.dp),
            )
            // A plain link beneath the CTA opens the diary when contraceptives are logged.
            if (contraceptives.isNotEmpty()) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    LinkText(
                        stringResource(R.string.day_open_diary),
                        onClick = {
                            onOpenDiary()
                            if (nav.route.value.screen != AxessScreen.Diary) nav.switchRoot(AxessScreen.Diary)
                            if (contraceptives.size == 1) {
                                nav.push(AxessScreen.ProductDetail(contraceptives.first().id))
                            }
                        },
                    )
                }
            }
        }

    }
}
