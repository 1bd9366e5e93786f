package com.welrarix.agentfrontend.configuration

import androidx.compose.ui.graphics.Color
import com.welrarix.agentfrontend.voice.SpeechInputPolicy

/** How the widget identifies itself to the agent runtime. */
enum class AuthStrategy {
    /** The client asks the runtime for an anonymous token and keeps it in secure storage. */
    ANONYMOUS,
}

/** The widget's own greeting, shown while the transcript is empty. */
data class ChatGreetingConfig(
    val enabled: Boolean = true,
    val text: String = "How can I help you today?",
)

/** The conversation sidebar. */
data class ChatSidebarConfig(
    val showToggle: Boolean = true,
)

/**
 * Everything the chat widget needs: where the agent runtime is, which agent to talk to, how the
 * widget looks and which parts of it show. Start from [make] and copy() what differs.
 */
data class ChatWidgetConfig(
    /** The runtime's origin, without a trailing slash; its API lives under /api/agent-runtime/. */
    val baseUrl: String,
    val agentId: String,
    val agentName: String,
    /** Fills user bubbles and links unless the appearance sets them. */
    val primaryColor: Color,
    val appearance: ChatAppearance = ChatAppearance.neutral(),
    /** Scopes everything the widget stores, so two agents never share a token or history. */
    val agentKey: String = "$agentId@$baseUrl",
    /** The secure-storage key of the anonymous token. */
    val anonymousTokenKey: String = "anonymous_token",
    val authStrategy: AuthStrategy = AuthStrategy.ANONYMOUS,
    /** Sent with every new conversation. */
    val topic: String? = null,
    /** Sent with every new conversation. */
    val dynamicTags: Map<String, String> = emptyMap(),
    val inputHintText: String = "Message $agentName",
    val attachmentMenuLabel: String = "Attach",
    /** Shown under the composer when not blank. */
    val disclaimerText: String = "",
    val greetingConfig: ChatGreetingConfig = ChatGreetingConfig(),
    val chatSidebar: ChatSidebarConfig = ChatSidebarConfig(),
    /** Shows a count of the typed characters under the composer. */
    val showCharacterCount: Boolean = false,
    val speechInputPolicy: SpeechInputPolicy = SpeechInputPolicy(),
    // Chrome switches that hosts set. This widget draws no branding, session list, info button,
    // theme toggle, attachment menu, timestamps switch or session actions, so it reads none of them.
    val showBranding: Boolean = true,
    val showSessionListButton: Boolean = true,
    val showInfoButton: Boolean = true,
    val showThemeToggle: Boolean = true,
    val showAttachmentButton: Boolean = true,
    val showTimestamps: Boolean = true,
    val allowNewSessionAction: Boolean = true,
    val allowNewSessionKeyboardShortcut: Boolean = true,
    val allowNormalSessionCloseAction: Boolean = true,
    val logOutEverywhereEnabled: Boolean = true,
    val manageChatsDeleteAllUnderlyingActionEnabled: Boolean = true,
    val sessionListRefreshOnActivate: Boolean = true,
) {
    companion object {
        /** A config for [agentId] on the runtime at [baseUrl], accented in [accentColor]. */
        fun make(baseUrl: String, agentId: String, agentName: String, accentColor: Color) = ChatWidgetConfig(
            baseUrl = baseUrl.trimEnd('/'),
            agentId = agentId,
            agentName = agentName,
            primaryColor = accentColor,
            appearance = ChatAppearance.neutral().copy(accent = accentColor),
        )
    }
}
