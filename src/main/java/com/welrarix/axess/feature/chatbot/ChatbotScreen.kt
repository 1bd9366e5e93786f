/*
 * Hosts an AgentFrontend SDK chat view inside the app's own screen chrome. The layout is a header
 * row with an optional back pill and an optional close button, then a disclaimer, then a greeting
 * bubble and starter chips while the transcript is empty, then the SDK's ChatWidgetView filling
 * the rest. The widget config is built once and remembered, and the SDK view model is created from
 * it and the current context. The starter chips and the widget share that model, so a chip sends
 * its text through the same conversation the widget renders. Once model.messages is no longer
 * empty, the greeting and chips are not composed. The config turns off the SDK's own greeting,
 * disclaimer text and session controls, so this screen supplies those parts itself.
 */
package com.welrarix.axess.feature.chatbot

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrarix.agentfrontend.AgentFrontend
import com.welrarix.agentfrontend.configuration.AuthStrategy
import com.welrarix.agentfrontend.configuration.ChatAppearance
import com.welrarix.agentfrontend.configuration.ChatGreetingConfig
import com.welrarix.agentfrontend.configuration.ChatSidebarConfig
import com.welrarix.agentfrontend.configuration.ChatWidgetConfig
import com.welrarix.agentfrontend.ui.ChatWidgetView
import com.welrarix.axess.R
import com.welrarix.axess.core.AppConfig
import com.welrarix.axess.designsystem.AxessKitChip
import com.welrarix.axess.designsystem.AxessRoundIconButton
import com.welrarix.axess.designsystem.tabBarPadding
import com.welrarix.axess.feature.track.ChipRow
import com.welrarix.axess.ui.theme.axessGrape
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessLilac
import com.welrarix.axess.ui.theme.axessMutedInk
import com.welrarix.axess.ui.theme.axessPaper
import com.welrarix.axess.ui.theme.axessPurple
import com.welrarix.axess.ui.theme.axessTextPrimary

// Screen chrome around the AgentFrontend SDK chat view.
@Composable
fun ChatbotScreen(
    onBack: () -> Unit,
    onClose: (() -> Unit)? = null,
    showBack: Boolean = true
) {
    // The Android context is read here because AgentFrontend.createViewModel needs it below.
    val context = LocalContext.current
    // With no keys, the config is built once while this screen stays composed. Its identity stays
    // stable, so the remember(config) on the next line does not recreate the model on
    // recomposition.
    val config = remember { buildMinimalConfig() }
    // Keyed on config, which never changes, so one model lives as long as the screen stays in
    // composition. It is lost, along with its transcript state, when the screen leaves
    // composition.
    val model = remember(config) { AgentFrontend.createViewModel(context, config) }

    // tabBarPadding keeps the input row clear of the tab bar.
    Column(modifier = Modifier.fillMaxSize().background(axessPaper).tabBarPadding()) {
        // Both side slots are a fixed 80dp wide, so the weighted title stays centred whether or
        // not either button is shown.
        Row(
            modifier = Modifier.fillMaxWidth().height(64.dp).padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Left slot: pill-shaped back button, shown only when requested.
            Box(modifier = Modifier.width(80.dp), contentAlignment = Alignment.TopStart) {
                // When showBack is false, the empty 80dp box still holds its width, which keeps
                // the title centred.
                if (showBack) {
                    // Modifier order matters here. The shadow comes before the clip so it is drawn
                    // outside the circle. Clickable wraps heightIn and padding, so the whole
                    // padded pill, at least 44dp tall, is the touch target.
                    Text(
                        text = stringResource(R.string.action_back),
                        modifier = Modifier
                            .shadow(
                                6.dp,
                                CircleShape,
                                ambientColor = Color.Black.copy(alpha = 0.25f),
                                spotColor = Color.Black.copy(alpha = 0.25f)
                            )
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.94f))
                            .clickable(role = Role.Button, onClick = onBack)
                            .heightIn(min = 44.dp)
                            .padding(horizontal = 16.dp, vertical = 11.dp),
                        color = axessInk,
                        fontSize = 17.sp
                    )
                }
            }
            // weight(1f) gives the title whatever width is left after the two 80dp slots.
            Text(
                text = stringResource(R.string.home_chat),
                modifier = Modifier.weight(1f),
                color = Color.Black,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
            // Right slot: close button, shown only when a close action is supplied.
            Box(modifier = Modifier.width(80.dp), contentAlignment = Alignment.CenterEnd) {
                // A null onClose means the caller has no close action, so no button is drawn.
                if (onClose != null) {
                    AxessRoundIconButton(Icons.Filled.Close, stringResource(R.string.axess_kit_close), onClose)
                }
            }
        }
        // The disclaimer is always drawn here, because the config sets the SDK's own
        // disclaimerText to empty.
        Text(
            text = stringResource(R.string.chat_disclaimer),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            color = axessMutedInk,
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )

        // Greeting bubble and starter chips while the transcript is still empty.
        if (model.messages.isEmpty()) {
            // The 6dp bottom-start corner and the 64dp end padding give the bubble an
            // incoming-message shape on the start side.
            Text(
                text = stringResource(R.string.chat_hello),
                modifier = Modifier
                    .padding(start = 16.dp, end = 64.dp, bottom = 12.dp)
                    .background(Color.White, RoundedCornerShape(20.dp, 20.dp, 20.dp, 6.dp))
                    .border(2.dp, axessInk, RoundedCornerShape(20.dp, 20.dp, 20.dp, 6.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                color = axessInk,
                fontSize = 15.sp
            )
            ChipRow(
                Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp)
            ) {
                // Each resource id is resolved to its localized text, which serves both as the
                // chip label and as the message sent.
                STARTERS.forEach { starter ->
                    val text = stringResource(starter)
                    // The click lambda is remembered per model and text, so it is rebuilt only if
                    // either changes, for example after the locale changes the string.
                    AxessKitChip(
                        label = text,
                        selected = false,
                        onClick = remember(model, text) { { model.sendMessage(text) } },
                        role = Role.Button
                    )
                }
            }
        }

        // weight(1f) gives the widget all the height left below the header, the disclaimer and,
        // while shown, the greeting and chips.
        ChatWidgetView(
            viewModel = model,
            config = config,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * String resource ids for the starter prompts; their list order is the order of the chips.
 */
private val STARTERS = listOf(
    R.string.chat_starter_private,
    R.string.chat_starter_pill,
    R.string.chat_starter_condom,
    R.string.chat_starter_test,
    R.string.chat_starter_prep
)

/**
 * Builds the widget config from the SDK defaults and is called once through remember in
 * ChatbotScreen.
 */
private fun buildMinimalConfig(): ChatWidgetConfig {
    // Neutral SDK appearance recoloured with the axess palette.
    val appearance = ChatAppearance.neutral().copy(
        background = axessPaper,
        userBubble = Color(0xFFF4EEE6),
        userBubbleText = axessInk,
        userBubbleBorder = axessLilac,
        agentText = axessTextPrimary,
        agentBubbleBorder = Color(0xFF8E8E93),
        inputBorder = axessGrape,
        shellTintA = axessLilac,
        shellTintB = axessLilac
    )
    // trimEnd('/') strips every trailing slash, so a base ending in "/api//" becomes one ending in
    // "/api". The copy turns off the SDK's greeting, sidebar, session, attachment, theme and
    // branding controls that this screen does not use. It uses anonymous auth and tags requests
    // with this surface.
    return ChatWidgetConfig.make(
        baseUrl = AppConfig.BASE_URL.trimEnd('/'),
        agentId = "default-agent",
        agentName = "axess AI",
        accentColor = axessPurple
    ).copy(
        inputHintText = "Type your question",
        attachmentMenuLabel = "",
        disclaimerText = "",
        appearance = appearance,
        greetingConfig = ChatGreetingConfig(enabled = false),
        chatSidebar = ChatSidebarConfig(showToggle = false),
        showBranding = false,
        showSessionListButton = false,
        showInfoButton = false,
        showThemeToggle = false,
        showAttachmentButton = false,
        showCharacterCount = false,
        showTimestamps = false,
        allowNewSessionAction = false,
        allowNewSessionKeyboardShortcut = false,
        allowNormalSessionCloseAction = false,
        logOutEverywhereEnabled = false,
        manageChatsDeleteAllUnderlyingActionEnabled = false,
        sessionListRefreshOnActivate = false,
        authStrategy = AuthStrategy.ANONYMOUS,
        dynamicTags = mapOf("app" to "axess", "surface" to "home_chatbot_tile"),
        topic = "sexual_health_support"
    )
}
