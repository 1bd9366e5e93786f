package com.welrarix.axess.feature.track

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.welrarix.axess.R
import com.welrarix.axess.core.data.AxessContent
import com.welrarix.axess.core.data.AxessMethod
import com.welrarix.axess.core.data.AxessTracking
import com.welrarix.axess.designsystem.AxessListRow
import com.welrarix.axess.designsystem.AxessPrimaryCta
import com.welrarix.axess.designsystem.AxessSection

@Composable
fun ContraceptionScreen(
    nav: AxessNav,
    content: AxessContent,
    tracking: AxessTracking,
    model: AxessTrackingViewModel,
) {
    // Remembered once and saved across recreation, so it starts in edit mode only if nothing was
    // tracked on first show. Later changes to the tracked methods do not reset it.
    val editing = rememberSaveable { mutableStateOf(tracking.methods.isEmpty()) }

    AxessPage(title = stringResource(R.string.tip_contraception), nav = nav) {
        EcCard(content)

        // The list and the editor never show together, because the list requires editing to be
        // off.
        if (tracking.methods.isNotEmpty() && !editing.value) {
            Spacer(Modifier.size(24.dp))
            AxessSection(
                title = stringResource(R.string.contraception_what_you_use),
                trailing = { AxessTextAction(stringResource(R.string.common_edit)) { editing.value = true } },
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                tracking.methods.forEach { id ->
                    when (id) {
                        // Withdrawal and Other are matched before the content lookup because they
                        // get fixed strings instead of content data.
                        AxessMethod.WITHDRAWAL -> AxessListRow(
                            title = stringResource(R.string.method_withdrawal_title),
                            onClick = { nav.open(AxessDestination.Method(AxessMethod.WITHDRAWAL.id)) },
                            line = stringResource(R.string.method_withdrawal_line),
                        )

                        AxessMethod.OTHER -> AxessListRow(
                            title = stringResource(R.string.method_other_title),
                            onClick = { nav.open(AxessDestination.Method(AxessMethod.OTHER.id)) },
                            line = stringResource(R.string.method_other_line),
                        )

                        else -> {
                            // An id with no matching content entry is skipped; return@forEach
                            // moves on to the next id only.
                            val method = content.method(id) ?: return@forEach
                            AxessListRow(
                                title = method.name,
                                onClick = { nav.open(AxessDestination.Method(method.id)) },
                                line = statusLine(id, method, tracking),
                                leading = { EcArtImage(art = method.art, size = 44.dp) },
                            )
                        }
                    }
                }
            }
        }

        if (editing.value) {
            Spacer(Modifier.size(24.dp))
            AxessSection(stringResource(R.string.contraception_what_do_you_use))
            BodyText(stringResource(R.string.contraception_pick_all), Modifier.padding(bottom = 12.dp), size = 14)

            // Content methods whose id AxessMethod.fromId cannot map are dropped. Withdrawal and
            // Other are always appended last, with no art, because they do not come from content.
            val options: List<Triple<AxessMethod, String, String?>> = content.methods.mapNotNull { method ->
                val id = AxessMethod.fromId(method.id) ?: return@mapNotNull null
                Triple(id, method.name, method.art)
            } + listOf(
                Triple(AxessMethod.WITHDRAWAL, stringResource(R.string.method_withdrawal_tile), null),
                Triple(AxessMethod.OTHER, stringResource(R.string.method_other_title), null),
            )

            // Three tiles per row. For example, 7 options give rows of 3, 3 and 1, and the last
            // row gets 2 spacers.
            options.chunked(3).forEach { chunk ->
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    chunk.forEach { (id, name, art) ->
                        val selected = tracking.methods.contains(id)
                        MethodTile(
                            title = name,
                            line = art,
                            selected = selected,
                            modifier = Modifier.weight(1f),
                            onClick = { model.toggleMethod(id) },
                        )
                    }
                    // Fill a short last row so every tile keeps the same width.
                    repeat(3 - chunk.size) { Spacer(Modifier.weight(1f)) }
                }
            }
            // Done stays disabled until at least one method is selected, so leaving edit mode
            // always has a list to show.
            AxessPrimaryCta(
                text = stringResource(R.string.track_done),
                onClick = { editing.value = false },
                modifier = Modifier.padding(top = 8.dp),
                loading = false,
                enabled = tracking.methods.isNotEmpty(),
            )
        }

        Box(
            Modifier.fillMaxWidth().padding(top = 24.dp),
            contentAlignment = Alignment.Center,
        ) {
            LinkText(stringResource(R.string.contraception_not_sure)) {
                nav.open(AxessDestination.Method("short-acting"))
            }
        }
    }
}
