package com.welrarix.axess.feature.track

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrarix.axess.R
import com.welrarix.axess.core.data.AxessDay
import com.welrarix.axess.core.data.FlowLevel
import com.welrarix.axess.core.data.PillMark
import com.welrarix.axess.core.data.Protection
import com.welrarix.axess.core.data.ProtectionStatus
import com.welrarix.axess.core.data.ThreadMark
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessMutedInk
import kotlin.NoWhenBranchMatchedException

// Bleeding summary of the day sheet: icon, label and drop scale, with a hint below.
@Composable
private fun BleedingSummary(level: FlowLevel) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            BleedIcon(level, 48)
            Text(stringResource(level.bleedingLabel()), color = axessInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            DropScale(level, 13)
        }
        Text(stringResource(level.bleedingHint()), color = axessMutedInk, fontSize = 12.sp)
    }
}

@Composable
private fun PainValueLine(score: Int) {
    // The score fills the string twice, once as its number and once as its painBand label.
    BodyText(stringResource(R.string.day_pain_value, score, stringResource(painBand(score))))
}

// Large single-glyph text shown for a symptom.
@Composable
private fun SymptomGlyph(s: String) {
    Text(s, fontSize = 26.sp)
}

@Composable
private fun SymptomsLine(items: List<String>) {
    // Labels keep the input order and an empty list renders an empty line; two items give "first,
    // second".
    val labels = items.map { symptomLabel(it) }
    BodyText(labels.joinToString(", "))
}

@Composable
private fun PillLine(day: AxessDay) {
    BodyText(when (day.pill) {
        PillMark.TAKEN -> stringResource(R.string.pill_taken)
        PillMark.FORGOT -> stringResource(R.string.pill_forgot)
        PillMark.BREAK -> stringResource(R.string.pill_break)
        // A day with no pill mark throws here, so this line must only be shown when pill is set.
        null -> throw NoWhenBranchMatchedException()
    })
}

@Composable private fun ThreadLine(mark: ThreadMark) {
    // Every mark other than OK shows the "felt different" text, including any marks added later.
    BodyText(stringResource(if (mark == ThreadMark.OK) R.string.threads_checked_fine else R.string.threads_felt_different))
}

@Composable private fun ProtectionLine(protection: Protection) {
    // Any status besides PROTECTED and BUILDING falls through to the condoms text, which also
    // carries the formatted protection reason.
    val text = when (protection.status) {
        ProtectionStatus.PROTECTED -> stringResource(R.string.calendar_key_protected)
        ProtectionStatus.BUILDING -> stringResource(R.string.day_protection_building, protectionReason(protection.reason))
        else -> stringResource(R.string.day_protection_condoms, protectionReason(protection.reason))
    }
    BodyText(text)
}
