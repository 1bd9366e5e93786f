package com.welrarix.agentfrontend.configuration

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ─────────────────────────────────────────────────────────────────────────────
// ChatAppearance — the appearance model of the chat UI.
//
// Every color, font, size, and structural style of the chat is listed here.
// Consumers construct a ChatAppearance (or start from one of the presets in
// the companion) and change only the properties they need.
// ─────────────────────────────────────────────────────────────────────────────

data class ChatAppearance(

    // ── Palette ──────────────────────────────────────────────────────────────
    // Core color roles.

    val background: Color = Color(0xFF262624),
    val surface: Color = Color(0xFF2F2F2D),
    val surfaceElevated: Color = Color(0xFF3A3A37),
    val divider: Color = Color.White.copy(alpha = 0.08f),

    val textPrimary: Color = Color(0xFFF5F1E8),
    val textSecondary: Color = Color(0xFFA8A29A),
    val textOnAccent: Color = Color.White,
    val accent: Color = Color(0xFFD97757),

    // Role-specific colors. null = not set.
    val userBubble: Color? = null,
    val userBubbleText: Color? = null,
    val assistantBubble: Color? = Color(0xFF3A3A37),
    val systemBubble: Color? = Color(0xFF2F2F2D),
    val link: Color? = null,

    // Outlines, the assistant's text colour and the two tints of the widget's background.
    // Color.Unspecified = not set (no outline, textPrimary, plain background).
    val userBubbleBorder: Color = Color.Unspecified,
    val agentText: Color = Color.Unspecified,
    val agentBubbleBorder: Color = Color.Unspecified,
    val inputBorder: Color = Color.Unspecified,
    val shellTintA: Color = Color.Unspecified,
    val shellTintB: Color = Color.Unspecified,

    // ── Typography ───────────────────────────────────────────────────────────

    val greetingFontFamily: FontFamily = FontFamily.Serif,
    val greetingFontSize: TextUnit = 32.sp,
    val userTextSize: TextUnit = TextUnit.Unspecified,
    val messageTextSize: TextUnit = TextUnit.Unspecified,
    val messageLineHeight: TextUnit = TextUnit.Unspecified,
    val messageFontFamily: FontFamily = FontFamily.Default,
    val messageBlockSpacing: Dp = 2.dp,

    // ── Composer ─────────────────────────────────────────────────────────────

    val composerStyle: ComposerStyle = ComposerStyle.ANTHROPIC,
    val brandMark: BrandMark = BrandMark.None,
    val brandMarkSize: Dp = 24.dp,
    val composerCornerRadius: Dp = 28.dp,

    // ── Messages ─────────────────────────────────────────────────────────────

    val bubbleCornerRadius: Dp = 18.dp,
    val assistantMessageStyle: AssistantMessageStyle = AssistantMessageStyle.BUBBLE,
    val modelPillLabel: String? = null,
    val subAgentActivityStyle: SubAgentActivityStyle = SubAgentActivityStyle.PILL,
) {
    /**
     * Every preset call builds a fresh instance, so callers can copy() it without affecting
     * others. neutral() passes every parameter explicitly, so changing a constructor default does
     * not change it. anthropic() and the omitted arguments of classic() and resilientGold() do
     * pick such changes up. For example, a new default for link or userBubble would alter all
     * three, and a new subAgentActivityStyle default would alter resilientGold(). neutral() and
     * classic() repeat the same palette literals, so a palette change in one is not carried into
     * the other.
     */
    companion object {
        // The recommended look: unspecified (system) colors, the platform
        // font, no brand mark.
        fun neutral() = ChatAppearance(
            background = Color.Unspecified,
            surface = Color.Unspecified,
            surfaceElevated = Color.Unspecified,
            divider = Color.Gray.copy(alpha = 0.2f),
            textPrimary = Color.Unspecified,
            textSecondary = Color.Unspecified,
            textOnAccent = Color.White,
            accent = Color(0xFF4A6B8E),
            userBubble = null,
            userBubbleText = null,
            assistantBubble = null,
            systemBubble = null,
            link = null,
            userBubbleBorder = Color.Unspecified,
            agentText = Color.Unspecified,
            agentBubbleBorder = Color.Unspecified,
            inputBorder = Color.Unspecified,
            shellTintA = Color.Unspecified,
            shellTintB = Color.Unspecified,
            greetingFontFamily = FontFamily.Default,
            greetingFontSize = 32.sp,
            userTextSize = TextUnit.Unspecified,
            messageTextSize = TextUnit.Unspecified,
            messageLineHeight = TextUnit.Unspecified,
            messageFontFamily = FontFamily.Default,
            messageBlockSpacing = 2.dp,
            composerStyle = ComposerStyle.ANTHROPIC,
            brandMark = BrandMark.None,
            brandMarkSize = 24.dp,
            composerCornerRadius = 28.dp,
            bubbleCornerRadius = 18.dp,
            assistantMessageStyle = AssistantMessageStyle.BUBBLE,
            modelPillLabel = null,
            subAgentActivityStyle = SubAgentActivityStyle.PILL,
        )

        // The constructor defaults: warm dark palette, serif greeting,
        // Anthropic-style composer.
        fun anthropic() = ChatAppearance()

        // Compact look: system colors, classic composer, chat-bubble mark,
        // sub-agent activity shown as bubbles.
        fun classic() = ChatAppearance(
            background = Color.Unspecified,
            surface = Color.Unspecified,
            surfaceElevated = Color.Unspecified,
            divider = Color.Gray.copy(alpha = 0.2f),
            textPrimary = Color.Unspecified,
            textSecondary = Color.Unspecified,
            textOnAccent = Color.White,
            accent = Color(0xFF4A6B8E),
            assistantBubble = null,
            systemBubble = null,
            greetingFontFamily = FontFamily.Default,
            greetingFontSize = 17.sp,
            composerStyle = ComposerStyle.CLASSIC,
            brandMark = BrandMark.SystemIcon("ChatBubbleOutline"),
            composerCornerRadius = 20.dp,
            bubbleCornerRadius = 16.dp,
            subAgentActivityStyle = SubAgentActivityStyle.BUBBLES,
        )

        // Alias for neutral().
        fun recommended() = neutral()

        // Dark look with a gold accent, serif text and plain assistant messages.
        fun resilientGold() = ChatAppearance(
            background = Color(0xFF0C0C0A),
            surface = Color(0xFFFFFFFF).copy(alpha = 0.08f),
            surfaceElevated = Color(0xFFFFFFFF).copy(alpha = 0.12f),
            divider = Color(0xFFFFFFFF).copy(alpha = 0.08f),
            textPrimary = Color(0xFFF5F5F7),
            textSecondary = Color(0xFFA1A1A6),
            textOnAccent = Color.Black,
            accent = Color(0xFFD8A762),
            userBubble = Color(0xFFFFFFFF).copy(alpha = 0.12f),
            userBubbleText = Color.White,
            assistantBubble = Color(0xFF3A3A37),
            systemBubble = Color(0xFF2F2F2D),
            greetingFontFamily = FontFamily.Serif,
            greetingFontSize = 32.sp,
            userTextSize = 17.sp,
            messageTextSize = 17.sp,
            messageLineHeight = 26.sp,
            messageFontFamily = FontFamily.Serif,
            messageBlockSpacing = 10.dp,
            composerStyle = ComposerStyle.ANTHROPIC,
            brandMark = BrandMark.None,
            brandMarkSize = 24.dp,
            composerCornerRadius = 28.dp,
            bubbleCornerRadius = 18.dp,
            assistantMessageStyle = AssistantMessageStyle.PLAIN,
        )
    }

    // ── Supporting enums + the sealed brand-mark hierarchy ──────────────────

    /** How an assistant message is rendered. */
    enum class AssistantMessageStyle {
        /**
         * Constructor default; every preset except resilientGold() ends up with this value.
         */
        BUBBLE,
        /**
         * Only resilientGold() selects this. In that preset assistantBubble stays set even though
         * assistant messages are plain.
         */
        PLAIN,
    }

    /** Which style the message composer takes. */
    enum class ComposerStyle {
        /**
         * Only classic() selects this, together with a 20.dp composer corner radius and a 17.sp
         * greeting.
         */
        CLASSIC,
        /**
         * Constructor default, kept by neutral(), anthropic() and resilientGold(); changing the
         * default here affects anthropic() only.
         */
        ANTHROPIC,
    }

    /**
     * The optional brand mark: either none or a named system icon.
     */
    sealed class BrandMark {
        /** No mark. */
        data object None : BrandMark()

        /** A named system icon (e.g. "ChatBubbleOutline"). */
        data class SystemIcon(val name: String) : BrandMark()
    }

    /** How sub-agent activity is presented. */
    enum class SubAgentActivityStyle {
        /**
         * Constructor default; resilientGold() omits this argument and so follows whatever the
         * default is.
         */
        PILL,
        /**
         * Only classic() selects this.
         */
        BUBBLES,
    }
}
