package com.welrarix.axess.feature.track

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrarix.axess.core.data.AxessContent
import com.welrarix.axess.core.data.AxessDates
import com.welrarix.axess.core.data.AxessMethod
import com.welrarix.axess.core.data.AxessTracking
import com.welrarix.axess.designsystem.AxessBullets
import com.welrarix.axess.designsystem.AxessPressCard
import com.welrarix.axess.designsystem.AxessSection
import com.welrarix.axess.designsystem.AxessTone
import com.welrarix.axess.designsystem.axessBorderWidth
import com.welrarix.axess.designsystem.axessPressShadow
import com.welrarix.axess.ui.theme.axessInk

@Composable
private fun About(method: AxessContent.Method) {
    AxessSection(method.about.title)
    AxessBullets(method.about.lines.map { it.text })
    PendingNote(method.about.pending)
}

@Composable
private fun Ways(method: AxessContent.Method) {
    // No ways content means the whole block, spacer included, is skipped, so no empty gap is left.
    val ways = method.ways ?: return
    Spacer(Modifier.size(24.dp))
    AxessSection(ways.title)
    AxessBullets(ways.lines.map { it.text })
    ways.link?.let { MoreLink(it.label, it.url) }
    PendingNote(ways.pending)
}

@Composable
private fun SelfInjection(method: AxessContent.Method) {
    // Methods without self-injection content draw nothing here.
    val injection = method.selfInjection ?: return
    val nav = localAxessNav.current
    val shape = RoundedCornerShape(18.dp)
    Row(
        Modifier.padding(top = 16.dp)
            .fillMaxWidth()
            .axessPressShadow(shape, false, 3.dp)
            .clip(shape)
            .background(Color.White)
            .border(axessBorderWidth, axessInk, shape)
            .clickable(role = Role.Button, onClick = remember(nav, injection) { { nav.openUrl(injection.url) } })
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight takes the spare width, pushing the arrow to the row's end.
        Text(injection.label, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = axessInk, modifier = Modifier.weight(1f))
        Text("▶", color = axessInk)
    }
}

@Composable
private fun JustStarted(method: AxessMethod, started: AxessContent.JustStarted, tracking: AxessTracking) {
    val vm = localAxessTracking.current
    // Tracking key under which this method's start date is stored
    val key = AxessDates.started(method)
    // A missing entry means no start date is recorded yet, which switches the text below to the
    // prompt.
    val date = tracking.dates[key]
    AxessPressCard(Modifier.padding(bottom = 16.dp), tone = AxessTone.ROSE) {
        Text(started.title, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = axessInk)
        Spacer(Modifier.size(4.dp))
        Text(
            text = if (date == null) started.prompt else "${started.set} ${dateLabel(date)}",
            fontSize = 14.sp,
            color = axessInk,
        )
        Spacer(Modifier.size(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keyed on vm and key so each method's buttons write to their own start date.
            AxessPressButton(started.today, primary = true, onClick = remember(vm, key) { { vm.markStartedToday(key) } }, modifier = Modifier.weight(1f))
            AxessPressButton(started.justToday, onClick = remember(vm, key) { { vm.markStartedYesterday(key) } }, modifier = Modifier.weight(1f))
        }
    }
}
