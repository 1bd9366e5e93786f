package com.welrarix.axess.feature.track

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.welrarix.axess.R
import com.welrarix.axess.core.data.AxessMethod
import com.welrarix.axess.designsystem.AxessArt
import com.welrarix.axess.designsystem.AxessTileArt
import com.welrarix.axess.navigation.Routes

@Composable
fun ContraceptionScreen(nav: AxessNav, model: AxessTrackingViewModel) {
    // Ids that find cannot resolve are dropped, so this list may be shorter than the stored ids.
    // The mode below is keyed on those ids and resets whenever they change, starting in the picker
    // only when nothing resolves.
    val hormones = model.profile.hormoneMethodIds.mapNotNull { find(model, it) }
    // True while the user is picking methods instead of viewing the chosen ones.
    var confirming by remember(model.profile.hormoneMethodIds) { mutableStateOf(hormones.isEmpty()) }

    PageContainer {
        HeroSection { EyebrowLabel(R.string.track_eyebrow_contraception) }
        PrivacyNote()

        if (!confirming) {
            AxessSection(
                title = stringResource(R.string.track_methods_my),
                trailing = {
                    LinkText(
                        stringResource(R.string.track_change),
                        Modifier.offset(y = 12.dp),
                        onClick = { confirming = true },
                    )
                },
            ) {
                ContentCard {
                    hormones.forEach { method ->
                        SettingsRowButton(
                            eyebrow = null,
                            title = method.name,
                            desc = stringResource(R.string.method_on_schedule),
                            onClick = { nav.push(Routes.method(method.id)) },
                            leading = {
                                AxessArt.drawableOrNull(method.art)?.let { AxessTileArt(it, 48.dp) }
                            },
                        )
                    }
                    // These two rows always follow the chosen methods, even when the list above is
                    // empty.
                    SettingsRowButton(
                        eyebrow = null,
                        title = "Other pills",
                        desc = stringResource(R.string.contra_desc_other_pills),
                        onClick = { nav.openArticle("other-pills") },
                    )
                    SettingsRowButton(
                        eyebrow = null,
                        title = "Withdrawal",
                        desc = stringResource(R.string.contra_desc_withdrawal_detail),
                        onClick = { nav.openArticle("withdrawal") },
                    )
                }
            }
        } else {
            ContentCard {
                SectionLabel(R.string.track_methods_my)
                Spacer(Modifier.height(8.dp))
                // Lists every AxessMethod, not just the chosen ones; each toggle goes through the
                // model.
                AxessMethod.entries.forEach { method ->
                    MethodToggle(method, onToggle = { model.toggleMethod(method) })
                }
            }
            // Dismissing returns to the view even with nothing chosen, which then shows only the
            // two fixed rows.
            InlineLink(R.string.track_methods_dismiss) { confirming = false }
        }

        // Shown in both modes.
        ContentCard {
            SectionLabel(R.string.track_dont_know_yet)
            Text(
                stringResource(R.string.track_dont_know_body),
                style = AxessType.BodySmall,
                color = AxessColor.TextMuted,
            )
            Spacer(Modifier.height(10.dp))
            InlineLink(R.string.track_choosing_method, "→") { nav.openArticle("choosing") }
        }

        ScreenNav(onBack = nav::back)
    }
}
