/*
 * Builds a scrolling support-contacts screen from the groups in the content returned by
 * rememberContent. Each group is shown as a titled card with one ContactRow per contact.
 * ContactRow turns a contact's optional phone, SMS and URL fields into ContactButton pills. Every
 * button passes a URI to the navigator's openUrl, and the closing link pushes the "services"
 * route. The only state read is the remembered content and the LocalAxessNav navigator; nothing
 * here writes state.
 */
package com.welrarix.axess.feature.support

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrarix.axess.R
import com.welrarix.axess.core.AppConstants
import com.welrarix.axess.core.data.AxessContent
import com.welrarix.axess.designsystem.axessBorderWidth
import com.welrarix.axess.designsystem.AxessHeadline
import com.welrarix.axess.designsystem.AxessSection
import com.welrarix.axess.designsystem.HeadlineSize
import com.welrarix.axess.designsystem.tabBarPadding
import com.welrarix.axess.feature.track.BodyText
import com.welrarix.axess.feature.track.ChipRow
import com.welrarix.axess.feature.track.LinkText
import com.welrarix.axess.feature.track.LocalAxessNav
import com.welrarix.axess.feature.track.rememberContent
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessMutedInk
import com.welrarix.axess.ui.theme.axessPaper
import com.welrarix.axess.ui.theme.axessPetal
import com.welrarix.axess.ui.theme.axessSoft

/** Support contacts grouped by category, each with call, text and website buttons. */
@Composable
fun ContactsScreen() {
    // The content and the navigator are read once here and shared by every group rendered below.
    val content = rememberContent()
    val nav = LocalAxessNav.current
    // The paddings come after verticalScroll, so they pad the scrolled content, not the viewport.
    // That means the 32dp bottom gap appears only once the list is scrolled to its end.
    Column(
        Modifier
            .fillMaxSize()
            .background(axessPaper)
            .verticalScroll(rememberScrollState())
            .tabBarPadding()
            .padding(start = 16.dp, end = 16.dp, bottom = 32.dp),
    ) {
        Column(Modifier.padding(top = 4.dp, bottom = 24.dp)) {
            AxessHeadline(stringResource(R.string.contacts_title), size = HeadlineSize.MD)
            BodyText(
                stringResource(R.string.contacts_line),
                modifier = Modifier.padding(top = 4.dp),
            )
        }

        // spacedBy puts 24dp between groups only, never before the first group or after the last.
        Column(verticalArrangement = Arrangement.spacedBy(24.dp)) {
            for (group in content.contacts) {
                Column {
                    AxessSection(group.title)
                    // The same shape feeds both clip and border, so the white fill and the outline
                    // share corners. Clip comes before background so the fill is rounded too.
                    val shape = RoundedCornerShape(20.dp)
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clip(shape)
                            .background(Color.White)
                            .border(axessBorderWidth, axessInk, shape),
                    ) {
                        // The index > 0 test draws a divider before every row except the first, so
                        // three contacts get two dividers. A group with no items still shows an
                        // empty outlined card.
                        group.items.forEachIndexed { index, contact ->
                            if (index > 0) {
                                HorizontalDivider(thickness = 2.dp, color = axessInk.copy(alpha = 0.10f))
                            }
                            ContactRow(contact)
                        }
                    }
                }
            }
        }

        // align works here because this sits directly in the outer Column's scope, so only this
        // link is centred.
        LinkText(
            stringResource(R.string.contacts_find_clinic),
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(top = 24.dp),
            onClick = { nav.push("services") },
        )
    }
}

/**
 * Each optional part of a contact is left out when its field is null, or blank for line. Only the
 * name is always shown.
 */
@Composable
private fun ContactRow(contact: AxessContent.Contact) {
    val nav = LocalAxessNav.current
    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                contact.name,
                color = axessInk,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            // A null area shows no pill. Otherwise the area is formatted into the
            // contacts_area_only string.
            contact.area?.let { area ->
                Text(
                    stringResource(R.string.contacts_area_only, area),
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(axessSoft)
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = axessInk,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // isNotBlank also skips lines made only of whitespace, so an empty or all-space line
        // leaves no 4dp gap.
        if (contact.line.isNotBlank()) {
            Text(
                contact.line,
                modifier = Modifier.padding(top = 4.dp),
                color = axessMutedInk,
                fontSize = 14.sp,
            )
        }
        // The note needs both the contact's needsApproval flag and the app-wide constant. If
        // either is false, nothing is drawn.
        if (contact.needsApproval && AppConstants.INTERNAL_REVIEW_CONTENT_ENABLED) {
            Text(
                stringResource(R.string.contacts_needs_approval),
                modifier = Modifier.padding(top = 2.dp),
                color = axessMutedInk,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Buttons appear in a fixed order: phone, then SMS, then website. Any missing field just
        // drops its button, and with all three null the row has no children.
        ChipRow(modifier = Modifier.padding(top = 10.dp)) {
            // The label keeps the spaces, but the tel URI has them stripped, so "01 23" becomes
            // "tel:0123".
            contact.phone?.let { phone ->
                ContactButton(
                    label = phone,
                    icon = Icons.Filled.Phone,
                    background = axessPetal,
                    onClick = { nav.openUrl("tel:${phone.replace(" ", "")}") },
                )
            }
            // Unlike the phone branch, the SMS number goes into the URI unchanged. The message
            // body is always the fixed text SHOUT.
            contact.sms?.let { number ->
                ContactButton(
                    label = stringResource(R.string.contacts_text_shout, number),
                    icon = Icons.Filled.Sms,
                    background = axessPetal,
                    onClick = { nav.openUrl("sms:$number?body=SHOUT") },
                )
            }
            // The URL is handed to openUrl exactly as stored in the content.
            contact.url?.let { url ->
                ContactButton(
                    label = stringResource(R.string.contacts_website),
                    icon = Icons.AutoMirrored.Outlined.OpenInNew,
                    background = axessPaper,
                    onClick = { nav.openUrl(url) },
                )
            }
        }
    }
}

/**
 * A pill-shaped button whose fill colour is chosen by the caller, with an icon and a bold label.
 */
@Composable
private fun ContactButton(
    label: String,
    icon: ImageVector,
    background: Color,
    onClick: () -> Unit,
) {
    // clickable follows clip, so the press feedback stays inside the circle. heightIn keeps a 44dp
    // minimum touch height, and Role.Button tells accessibility services the row is a button.
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(background)
            .border(axessBorderWidth, axessInk, CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .heightIn(min = 44.dp)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The icon has no content description because the label Text beside it already names the
        // action.
        Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = axessInk)
        Text(label, color = axessInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
