package com.welrarix.axess.feature.track

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrarix.axess.R
import com.welrarix.axess.core.data.AxessContent
import com.welrarix.axess.core.data.AxessMethod
import com.welrarix.axess.core.data.ThreadMark
import com.welrarix.axess.designsystem.AxessBullets
import com.welrarix.axess.designsystem.AxessCta
import com.welrarix.axess.designsystem.AxessKitChip
import com.welrarix.axess.designsystem.AxessPrimaryCta
import com.welrarix.axess.designsystem.AxessPrivateNote
import com.welrarix.axess.designsystem.CtaTone
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessLilacTone

// Body of the thread-check card: its question, the choices under it and the note shown for each answer.
@Composable
private fun ColumnScope.ThreadCheckContent(
    check: AxessContent.ThreadCheck,
    checkedState: MutableState<Boolean>,
    toastMonth: String,
    answerState: MutableState<String?>,
    model: AxessTrackingViewModel,
    method: AxessMethod,
    nav: AxessNav,
) {
    // Both states belong to the caller, so writes here reach it and outlive this composable.
    var checked by checkedState
    var answer by answerState
    CardTitle(check.title)
    BodyText(check.intro, modifier = Modifier.padding(top = 4.dp), size = 14)
    // Shown only before the check starts. Any answer hides it for good, even if checked is still
    // false.
    if (!checked && answer == null) AxessCta(stringResource(R.string.threads_check_now), { checked = true }, modifier = Modifier.padding(top = 12.dp), tone = CtaTone.PAPER)
    // Once an answer is set the chips disappear, and only the note for that answer remains.
    if (checked && answer == null) {
        Text(stringResource(R.string.threads_fine_if), color = axessInk, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp, bottom = 8.dp))
        AxessBullets(check.lines.map { it.text })
        ChipRow(modifier = Modifier.padding(top = 12.dp)) {
            AxessKitChip(stringResource(R.string.threads_all_fine), false, { answer = "ok"; model.threadCheck(method, ThreadMark.OK) }, role = Role.Button)
            AxessKitChip(stringResource(R.string.threads_feels_different), false, { answer = "different"; model.threadCheck(method, ThreadMark.DIFFERENT) }, role = Role.Button)
            // Unlike the other two chips, this one sets the answer and shows the toast only inside
            // the callback given to remindThreadsInAMonth, so the chips stay visible until the
            // model runs that callback.
            AxessKitChip(stringResource(R.string.threads_remind_month), false, { model.remindThreadsInAMonth(method) { answer = "later"; nav.toast(toastMonth) } }, role = Role.Button)
        }
    }
    // These string keys must match the values set by the chips above. A null or any other value
    // shows no note.
    when (answer) {
        "different" -> Column(
            modifier = Modifier.padding(top = 12.dp).fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(axessLilacTone).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            BodyText(check.different)
            BodyText(check.pregnant)
            AxessPrimaryCta(stringResource(R.string.action_book_face_to_face)) { nav.act("book") }
            AxessPrivateNote()
        }
        "later" -> BodyText(toastMonth, modifier = Modifier.padding(top = 12.dp), quiet = true)
        "ok" -> BodyText(check.okNote, modifier = Modifier.padding(top = 12.dp), quiet = true)
    }
}
