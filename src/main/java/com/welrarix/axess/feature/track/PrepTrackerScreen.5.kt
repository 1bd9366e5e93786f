/*
 * Compose building blocks for the PrEP tracker: the event-based dosing card body, an education
 * card and a labelled switch row. The dosing card reads a PrepStatus and shows its headline,
 * streak, advice and course end only once entries exist, with fixed dosing guidance in every case.
 * Its record button passes control back to the caller through onRecordDose. Times are rendered
 * with the shared prepTimeFormat in the device time zone.
 */
package com.welrarix.axess.feature.track

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrarix.axess.core.data.PrepStatus
import com.welrarix.axess.designsystem.AxessBullets
import com.welrarix.axess.designsystem.AxessCta
import com.welrarix.axess.designsystem.AxessSection
import com.welrarix.axess.designsystem.AxessStreakBar
import com.welrarix.axess.ui.theme.axessTextPrimary
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Built without an explicit locale, so the month abbreviation follows the default locale. Hours
 * use the 24-hour clock and the day has no leading zero.
 */
val prepTimeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy HH:mm")

@Composable
private fun ColumnScope.PrepEventCardContent(hasEntries: Boolean, status: PrepStatus, onRecordDose: () -> Unit) {
    // With no entries, the status headline is replaced by a fixed title, so a status that has no
    // data is never shown.
    Text(if (hasEntries) status.headline else "Around sex (event-based)", color = axessTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
    // The same sentence is removed from status.advice below by exact string match, so any edit
    // here must be made to both copies or the rule will appear twice.
    BodyText("Take two tablets 2–24 hours before sex, then one tablet daily for seven days after the last sex.", Modifier.padding(top = 4.dp))
    BodyText("Taking 2 pills at the start is the right first dose for event-based PrEP. It isn't a double dose.", Modifier.padding(top = 4.dp), muted = true)
    BodyText("Event-based PrEP isn't right for everyone. Check with your PrEP clinician before you use it.", Modifier.padding(top = 4.dp))
    if (hasEntries) {
        // The bar is drawn only when continuation is non-empty, but it is given continuationDays.
        if (status.continuation.isNotEmpty()) AxessStreakBar(status.continuationDays, Modifier.padding(top = 8.dp))
        // The dosing rule is already shown above, so it is left out of the advice list.
        status.advice.filterNot { it == "Take two tablets 2–24 hours before sex, then one tablet daily for seven days after the last sex." }.forEach { BodyText(it, Modifier.padding(top = 4.dp), fontSize = 13) }
        // courseEnd is epoch milliseconds, shown in the device's current zone. When it is null,
        // the line is left out.
        status.courseEnd?.let { Text("Course end: ${Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).format(prepTimeFormat)}", Modifier.padding(top = 4.dp), color = axessTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
    }
    // Shown whether or not entries exist, so the first record can always be made.
    AxessCta("Record a dose or sex", onRecordDose, Modifier.padding(top = 8.dp))
}

@Composable
fun PrepEducationCard() {
    // Read during composition because composition locals cannot be read inside the click lambda.
    val uriHandler = LocalUriHandler.current
    AxessCard {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            AxessSection("About PrEP")
            AxessBullets(listOf("Taken correctly, PrEP is over 99% effective at preventing HIV.", "It only protects against HIV, not other STIs or pregnancy.", "Some people get short-lived side effects when starting."))
            Text("Choose your regimen with your clinic. This tracker implements the supplied guide, not new clinical approval.", Modifier.padding(top = 4.dp), color = axessTextPrimary, fontSize = 12.sp)
            // Clicking opens the external page through the platform URI handler.
            Text("NHS: PrEP side effects", Modifier.clickable { uriHandler.openUri("https://www.nhs.uk/medicines/pre-exposure-prophylaxis-prep/side-effects-of-pre-exposure-prophylaxis-prep/") }, color = axessTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textDecoration = TextDecoration.Underline)
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A disabled row dims its label to half alpha to match the disabled switch.
        Text(label, Modifier.weight(1f), color = axessTextPrimary.copy(if (enabled) 1f else 0.5f))
        Switch(
            checked,
            onChange,
            Modifier.semantics { contentDescription = label },
            enabled = enabled,
        )
    }
}
