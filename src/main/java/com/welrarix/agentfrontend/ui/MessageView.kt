/*
 * Renders one chat message as a Compose row: it classifies the message by role and type, picks
 * bubble, text, link and border colours from ChatAppearance with theme or primary-colour
 * fallbacks, and draws content blocks, markdown prose or plain text, then debug arguments,
 * attachments and a control row. Assistant prose is passed through stabiliseStreamingMarkdown only
 * while the message is streaming, and always through stripThematicBreaks, before it reaches the
 * markdown renderer. Headings go through HeadingBlock and code through a highlighter remembered
 * per dark-mode setting. Tool and system messages get a leading icon from MessageIcon. Each
 * control button appears only when its callback is supplied, except copy, which every non-user
 * message in the control row gets.
 */
package com.welrarix.agentfrontend.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.StopCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrarix.agentfrontend.configuration.ChatAppearance
import com.welrarix.agentfrontend.configuration.ChatWidgetConfig
import com.welrarix.agentfrontend.models.BlockAction
import com.welrarix.agentfrontend.models.Message
import com.welrarix.agentfrontend.models.MessageRole
import com.welrarix.agentfrontend.models.MessageType
import com.mikepenz.markdown.compose.components.MarkdownComponentModel
import com.mikepenz.markdown.compose.components.markdownComponents
import com.mikepenz.markdown.compose.elements.MarkdownHeader
import com.mikepenz.markdown.compose.elements.MarkdownHighlightedCodeBlock
import com.mikepenz.markdown.compose.elements.MarkdownHighlightedCodeFence
import com.mikepenz.markdown.m3.Markdown
import com.mikepenz.markdown.m3.markdownColor
import com.mikepenz.markdown.m3.markdownTypography
import com.mikepenz.markdown.model.markdownPadding
import com.mikepenz.markdown.model.rememberMarkdownState

import dev.snipme.highlights.Highlights
import dev.snipme.highlights.model.SyntaxThemes

import java.text.SimpleDateFormat
import java.util.Locale

/** A single message bubble — with inline markdown + code block rendering,
 *  streaming safety, and a per-message control row (copy, TTS, retry,
 *  edit). */
@Composable
fun MessageView(
    message: Message,
    config: ChatWidgetConfig,
    showArgs: Boolean = false,
    onRetry: (() -> Unit)? = null,
    onEdit: (() -> Unit)? = null,
    onCopy: (() -> Unit)? = null,
    onPlay: (() -> Unit)? = null,
    isPlaying: Boolean = false,
    onAction: ((BlockAction) -> Unit)? = null,
    /** Whether this assistant message should show the presence orb at
     *  its leading edge. */
    showPresence: Boolean = false,
    /** Passed to the presence orb as its active state. */
    presenceActive: Boolean = false,
) {
    // Read here during composition because a CompositionLocal cannot be read inside the click
    // lambda; handleCopy below captures this value.
    val clipboard = LocalClipboardManager.current
    val isUser = message.role == MessageRole.USER
    val isSystem = message.role == MessageRole.SYSTEM
    // Tool and system messages share one treatment: icon header, system bubble colour, no border,
    // plain Text instead of markdown, and no control row.
    val isToolish = message.type == MessageType.TOOL_CALL || message.type == MessageType.TOOL_RESULT

    // "Plain" style: assistant prose without a bubble background. User,
    // system and tool messages always use coloured bubbles regardless of
    // this setting.
    val isPlain = config.appearance.assistantMessageStyle ==
        ChatAppearance.AssistantMessageStyle.PLAIN &&
        !isUser && !isSystem && !isToolish

    // Presence orb leads the assistant row when the host opts in via
    // `showPresence`; plain assistant messages never show it here.
    val showPresenceOrb = showPresence && !isPlain && !isUser && !isSystem && !isToolish

    // Only two tags exist, so system and tool messages are also tagged as assistant.
    val bubbleDescription = if (isUser) "chat.message.user" else "chat.message.assistant"

    // CONTENT_BLOCKS path: render every block through ContentBlockRenderer.
    // Skips the markdown / arguments pipeline.
    if (message.type == MessageType.CONTENT_BLOCKS) {
        // A CONTENT_BLOCKS message with null or empty blocks does not return here; it falls
        // through to the bubble path below and is treated by its role like any other message.
        val blocks = message.metadata?.contentBlocks
        if (!blocks.isNullOrEmpty()) {
            ContentBlockRenderer(
                blocks = blocks,
                onAction = onAction,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp)
                    .semantics(mergeDescendants = false) {}
                    .testTag(bubbleDescription),
                config = config,
            )
            // Returning skips the bubble, the debug arguments, the attachment list and the control
            // row with its timestamp.
            return
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 2.dp)
            // Per-row test tag carrying the user/assistant role; the
            // semantics node does not merge its descendants.
            .semantics(mergeDescendants = false) {}
            .testTag(bubbleDescription),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Width split: a user row gets this 0.2 spacer plus the 0.8 column, and a non-plain
        // assistant row gets 0.8 plus the trailing 0.2 spacer. Either way the bubble is capped at
        // 80% of the space left after fixed-width children.
        if (isUser) Spacer(Modifier.weight(0.2f))
        // The orb and its spacer have fixed widths (32 dp + 2 dp), so they are measured first and
        // the weights share only what remains.
        if (showPresenceOrb) {
            PresenceOrbView(
                isActive = presenceActive,
                size = 32.dp,
                reduceMotion = true,
            )
            Spacer(Modifier.width(2.dp))
        }
        // fill = false lets a short bubble be narrower than its weighted share; the Row
        // arrangement then pushes it to the start or end.
        Column(
            modifier = Modifier.weight(if (isPlain) 1f else 0.8f, fill = false),
            horizontalAlignment = if (isUser) Alignment.End else Alignment.Start,
        ) {
            val appearance = config.appearance
            // Bubble + text colours. ChatAppearance overrides win when the host
            // has set them; fall back to the theme-driven defaults otherwise.
            val bubbleColor = when {
                isUser -> appearance.userBubble ?: config.primaryColor
                isToolish || isSystem -> appearance.systemBubble ?: AgentColors.SystemGray6
                else -> appearance.assistantBubble ?: AgentColors.SystemGray5
            }
            // Resolution order for users: userBubbleText if non-null, else textOnAccent if
            // specified, else a colour contrasting with the bubble. Every other role, tool and
            // system included, tries agentText, then textPrimary, then the contrast colour.
            val textColor = when {
                isUser -> appearance.userBubbleText
                    ?: appearance.textOnAccent.takeOrElse { bubbleColor.contrastingTextColor }
                else -> appearance.agentText.takeOrElse { appearance.textPrimary }
                    .takeOrElse { bubbleColor.contrastingTextColor }
            }
            // Markdown link colour: prefer the explicit `link` token, else
            // fall back to primaryColor so links are always visible.
            val linkColor = appearance.link ?: config.primaryColor
            // The same padding applies to user, assistant, tool and system bubbles; only plain
            // style has none.
            val bubblePadding = 12.dp
            // Plain style drops the clip, background and 12 dp padding, so assistant text sits
            // flush with the column.
            // User and assistant bubbles get an outline when the appearance sets its colour.
            val bubbleBorder = when {
                // Unspecified means no outline; tool and system bubbles never get one, and plain
                // style skips the whole modifier, so it has none either.
                isUser -> appearance.userBubbleBorder
                isToolish || isSystem -> Color.Unspecified
                else -> appearance.agentBubbleBorder
            }
            // Order matters: clip precedes background so the fill is rounded, the border is drawn
            // over the fill, and padding comes last so it insets the content inside the border
            // rather than shrinking the coloured area.
            val bubbleModifier = if (isPlain) Modifier
            else Modifier.clip(RoundedCornerShape(appearance.bubbleCornerRadius))
                    .background(bubbleColor)
                    .then(
                        if (bubbleBorder.isSpecified) Modifier.border(1.dp, bubbleBorder, RoundedCornerShape(appearance.bubbleCornerRadius))
                        else Modifier,
                    )
                    .padding(bubblePadding)

            // Holds the selectable text, the debug arguments and the attachments, so all of them
            // sit inside the bubble.
            Column(modifier = bubbleModifier, horizontalAlignment = Alignment.Start) {
                // Only the message text, the tool header and the action label are selectable; the
                // arguments and file names below are outside this container.
                SelectionContainer {
                    Column(horizontalAlignment = Alignment.Start) {
                        // Header for tool and system messages; MessageIcon may draw nothing, in
                        // which case only the optional tool name shows.
                        if (isToolish || isSystem) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                MessageIcon(message)
                                message.metadata?.toolName?.let {
                                    Text(
                                        text = it,
                                        color = textColor.copy(alpha = 0.7f),
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                }
                            }
                            Spacer(Modifier.height(4.dp))
                        }
                        // Blank assistant content skips markdown and lands in the else branch,
                        // which renders an empty Text in prose style.
                        if (!isUser && !isToolish && !isSystem && message.content.isNotBlank()) {
                            // Assistant prose: rendered as markdown with
                            // syntax-highlighted code blocks.
                            val isDark = isSystemInDarkTheme()
                            // Keyed on isDark so the highlighter is rebuilt only when the system
                            // theme flips, not on every streamed delta.
                            val highlightsBuilder = remember(isDark) {
                                Highlights.Builder().theme(SyntaxThemes.atom(darkMode = isDark))
                            }
                            // Used as the base for every markdown role below, so an appearance
                            // change to prose style reaches body text, lists, links, tables and
                            // headings together.
                            val proseStyle = appearance.proseStyle(
                                MaterialTheme.typography.bodyMedium,
                                textColor,
                            )
                            // Mid-stream only, close any code fence / bold span /
                            // inline-code span the model left open, so a construct
                            // streamed across several deltas isn't shown as raw
                            // markers. Once the message is final it is rendered
                            // as-is. Thematic breaks are stripped in both cases.
                            val rendered = remember(message.content, message.isStreaming) {
                                stripThematicBreaks(
                                    if (message.isStreaming)
                                        stabiliseStreamingMarkdown(message.content)
                                    else message.content,
                                )
                            }
                            // The state is built from the processed text, not message.content, so
                            // stripped breaks and temporary closing markers are what the parser
                            // sees.
                            val markdownState = rememberMarkdownState(
                                content = rendered,
                                immediate = true,
                            )
                            // Every colour is derived from textColor (8% alpha code backgrounds,
                            // 20% dividers), so code and rules follow the bubble's text colour
                            // instead of the theme.
                            Markdown(
                                markdownState = markdownState,
                                colors = markdownColor(
                                    text = textColor,
                                    linkText = linkColor,
                                    codeBackground = textColor.copy(alpha = 0.08f),
                                    inlineCodeBackground = textColor.copy(alpha = 0.08f),
                                    dividerColor = textColor.copy(alpha = 0.2f),
                                ),
                                // The prose style for every role except fenced
                                // code (bodySmall in the text colour), inline code
                                // (monospace) and quotes (italic).
                                typography = markdownTypography(
                                    h1 = proseStyle.heading(1),
                                    h2 = proseStyle.heading(2),
                                    h3 = proseStyle.heading(3),
                                    h4 = proseStyle.heading(4),
                                    h5 = proseStyle.heading(5),
                                    h6 = proseStyle.heading(6),
                                    text = proseStyle,
                                    code = MaterialTheme.typography.bodySmall.copy(color = textColor),
                                    inlineCode = proseStyle.copy(fontFamily = FontFamily.Monospace),
                                    quote = proseStyle.copy(fontStyle = FontStyle.Italic),
                                    paragraph = proseStyle,
                                    ordered = proseStyle,
                                    bullet = proseStyle,
                                    list = proseStyle,
                                    link = proseStyle,
                                    table = proseStyle,
                                ),
                                padding = markdownPadding(
                                    block = appearance.messageBlockSpacing,
                                ),
                                components = markdownComponents(
                                    codeFence = {
                                        MarkdownHighlightedCodeFence(
                                            content = it.content,
                                            node = it.node,
                                            highlights = highlightsBuilder,
                                        )
                                    },
                                    codeBlock = {
                                        MarkdownHighlightedCodeBlock(
                                            content = it.content,
                                            node = it.node,
                                            highlights = highlightsBuilder,
                                        )
                                    },
                                    heading1 = { HeadingBlock(it, proseStyle.heading(1), appearance) },
                                    heading2 = { HeadingBlock(it, proseStyle.heading(2), appearance) },
                                    heading3 = { HeadingBlock(it, proseStyle.heading(3), appearance) },
                                    heading4 = { HeadingBlock(it, proseStyle.heading(4), appearance) },
                                    heading5 = { HeadingBlock(it, proseStyle.heading(5), appearance) },
                                    heading6 = { HeadingBlock(it, proseStyle.heading(6), appearance) },
                                    // Horizontal rules render as nothing.
                                    horizontalRule = {},
                                ),
                            )
                        } else {
                            // User messages & tool/system text: plain Text in a
                            // styled run.
                            val style = when {
                                // Tool and system text uses the bare theme body style without
                                // appearance styling; the final else is reached only by blank
                                // assistant content.
                                isUser -> appearance.userStyle(MaterialTheme.typography.bodyMedium)
                                isToolish -> MaterialTheme.typography.bodyMedium
                                isSystem -> MaterialTheme.typography.bodyMedium
                                else -> appearance.proseStyle(MaterialTheme.typography.bodyMedium, textColor)
                            }
                            // The explicit color argument overrides any colour carried by style.
                            Text(
                                text = message.content,
                                color = textColor,
                                style = style,
                            )
                        }
                        // Inline action prompt for required_action messages.
                        if (message.type == MessageType.REQUIRED_ACTION) {
                            // Shown only when the message type is REQUIRED_ACTION and metadata has
                            // a label; it uses the link colour.
                            message.metadata?.actionLabel?.let {
                                Spacer(Modifier.height(4.dp))
                                Text(
                                    text = it,
                                    color = linkColor,
                                    style = MaterialTheme.typography.labelLarge,
                                )
                            }
                        }
                    }
                }
                // Debug arguments block
                if (showArgs) {
                    // Shown only when the caller passes showArgs; args is rendered through string
                    // templating and cut to three lines with an ellipsis.
                    message.metadata?.arguments?.let { args ->
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = "Args: $args",
                            color = textColor.copy(alpha = 0.6f),
                            style = MaterialTheme.typography.labelSmall,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 3,
                        )
                    }
                }
                // File attachments
                message.files?.forEach { file ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // contentDescription is null because the file name beside it carries the
                        // meaning for accessibility.
                        Icon(
                            imageVector = Icons.Default.AttachFile,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = textColor.copy(alpha = 0.7f),
                        )
                        // One line only; with no overflow set, a long name is clipped rather than
                        // ellipsised.
                        Text(
                            text = file.name,
                            color = textColor.copy(alpha = 0.7f),
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 1,
                        )
                    }
                }
            }
            // Controls + timestamp row below the bubble
            if (!isSystem && !isToolish) {
                // Control-row icon + timestamp tint: the appearance's `textSecondary`
                // token, else the M3 onSurfaceVariant.
                val controlTint = config.appearance.textSecondary
                    .takeOrElse { MaterialTheme.colorScheme.onSurfaceVariant }
                // Shown for user and assistant messages only; tool and system messages end at the
                // bubble.
                Row(
                    modifier = Modifier.padding(top = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // User messages get no copy button, but still get play, retry and edit when
                    // those callbacks are present.
                    if (!isUser) {
                        // remember keeps the same lambda instance until clipboard, message or
                        // onCopy changes. It copies the raw message.content, not the stabilised or
                        // break-stripped text shown on screen, and onCopy runs after the clipboard
                        // write.
                        val handleCopy: () -> Unit = remember(clipboard, message, onCopy) {
                            {
                                clipboard.setText(AnnotatedString(message.content))
                                onCopy?.invoke()
                            }
                        }
                        IconButton(
                            onClick = handleCopy,
                            modifier = Modifier.size(24.dp),
                        ) {
                            Icon(
                                Icons.Default.ContentCopy,
                                contentDescription = "Copy message",
                                modifier = Modifier.size(14.dp),
                                tint = controlTint,
                            )
                        }
                    }
                    // Play / Stop — taps through onPlay; icon swaps when isPlaying
                    // is true.
                    onPlay?.let { play ->
                        IconButton(
                            onClick = play,
                            modifier = Modifier.size(24.dp),
                        ) {
                            // isPlaying only swaps icon and label; onPlay is called in both
                            // states, so the caller decides whether a tap starts or stops.
                            Icon(
                                if (isPlaying) Icons.Default.Stop else Icons.AutoMirrored.Filled.VolumeUp,
                                contentDescription = if (isPlaying) "Stop playback" else "Play message",
                                modifier = Modifier.size(14.dp), tint = controlTint,
                            )
                        }
                    }
                    // The null check smart-casts onRetry, so it can be passed directly as onClick.
                    if (onRetry != null) {
                        IconButton(
                            onClick = onRetry,
                            modifier = Modifier.size(24.dp),
                        ) {
                            Icon(Icons.Default.Refresh, contentDescription = "Retry",
                                modifier = Modifier.size(14.dp), tint = controlTint)
                        }
                    }
                    // As with retry, the button exists only when a handler is supplied.
                    if (onEdit != null) {
                        IconButton(
                            onClick = onEdit,
                            modifier = Modifier.size(24.dp),
                        ) {
                            Icon(Icons.Default.Edit, contentDescription = "Edit",
                                modifier = Modifier.size(14.dp), tint = controlTint)
                        }
                    }
                    // Timestamp — 24-hour "HH:mm" in the default locale.
                    val timeText = SimpleDateFormat("HH:mm", Locale.getDefault())
                        .format(message.timestamp)
                    // The timestamp uses the same tint as the icons, with its font size forced to
                    // 10 sp.
                    Text(timeText, color = controlTint,
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp))
                }
            }
        }
        // End-side spacer for non-plain assistant rows.
        if (!isUser && !isPlain) Spacer(Modifier.weight(0.2f))
    }
}

/**
 * Heading composable used inside the per-level `headingN` slots.
 * Adds top padding of half the `messageBlockSpacing` around the
 * library's [com.mikepenz.markdown.compose.elements.MarkdownHeader].
 */
@Composable
private fun HeadingBlock(
    model: MarkdownComponentModel,
    resolvedStyle: TextStyle,
    appearance: ChatAppearance,
) {
    // Example: a messageBlockSpacing of 16 dp gives each heading 8 dp of extra space above it, on
    // top of the block spacing the markdown padding adds.
    Box(
        modifier = Modifier.padding(top = (appearance.messageBlockSpacing / 2)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The style passed in is the same heading level style set in typography, so the component
        // and the typography table agree.
        MarkdownHeader(
            content = model.content,
            node = model.node,
            style = resolvedStyle,
        )
    }
}

/**
 * Maps a message type to an icon and tint for the tool and system header; any other type returns
 * before drawing, so the header holds only the tool name.
 */
@Composable
private fun MessageIcon(message: Message) {
    val (icon, tint) = when (message.type) {
        MessageType.TOOL_CALL -> Icons.Default.Build to Color(0xFFFF9800)
        MessageType.TOOL_RESULT -> {
            // Success or failure is judged only by whether the content contains the cross mark: "❌
            // failed" gets a red Cancel icon, and any other result gets CheckCircle.
            if (message.content.contains("❌")) Icons.Default.Cancel to Color.Red
            else Icons.Default.CheckCircle to Color(0xFF4CAF50)
        }
        // Error messages get a red warning icon; cancelled messages reuse the tool-call tint with
        // a StopCircle icon.
        MessageType.ERROR -> Icons.Default.Warning to Color.Red
        MessageType.CANCELLED -> Icons.Default.StopCircle to Color(0xFFFF9800)
        MessageType.REQUIRED_ACTION -> Icons.Default.Info to Color(0xFF2196F3)
        // The three sub-agent and context types share one link icon and tint.
        MessageType.SUB_AGENT_START, MessageType.SUB_AGENT_END,
        MessageType.AGENT_CONTEXT -> Icons.Default.Link to Color(0xFF2196F3)
        else -> return
    }
    // Fixed 16 dp, slightly larger than the 14 dp attachment and control icons; null description
    // leaves it out of accessibility output.
    Icon(imageVector = icon, contentDescription = null,
        modifier = Modifier.size(16.dp), tint = tint)
}

/**
 * Close any markdown construct the model left open in a streaming chunk so the
 * renderer doesn't print raw markers for it: an odd number of fence lines gets
 * a closing fence, and an odd count of `**` or `` ` `` gets a closing marker.
 * `**` is balanced before `` ` ``. Best-effort — parity counting can be skewed
 * by stray markers elsewhere in the text.
 */
fun stabiliseStreamingMarkdown(raw: String): String {
    // Closing markers are only appended, never inserted mid-text, so a span is closed at the very
    // end of the streamed content.
    var text = raw
    // Fences are line-anchored; an odd count means we're inside one.
    if (Regex("^\\s*```", RegexOption.MULTILINE).findAll(text).count() % 2 == 1) text += "\n```"
    // `**` before `` ` `` so a span nested inside the other closes first.
    for (delim in listOf("**", "`")) {
        // Counts non-overlapping occurrences by advancing past each match. Example: "a **b** and
        // **c" finds 3, so "**" is appended; "***" counts once for "**". The backtick pass also
        // counts each backtick of a fence line, including the closing fence appended above.
        var count = 0
        var from = 0
        while (true) {
            val i = text.indexOf(delim, from)
            if (i < 0) break
            count++
            from = i + delim.length
        }
        // An even count means every marker already has a partner, so the text is left unchanged.
        if (count % 2 == 1) text += delim
    }
    return text
}

/**
 * Remove thematic-break lines (`---` / `***` / `___`) outside code fences,
 * when they start the text or follow a blank line.
 */
fun stripThematicBreaks(raw: String): String {
    // Fast path: text with no '-', '*' or '_' can hold no break, so it is returned without
    // splitting.
    if (!raw.any { it == '-' || it == '*' || it == '_' }) return raw
    var inFence = false
    // Starts true so a break on the very first line is removed.
    var afterBlank = true
    // Capacity is the line count that split("\n") will produce.
    val out = ArrayList<String>(raw.count { it == '\n' } + 1)
    for (line in raw.split("\n")) {
        // Any line starting with ``` after leading whitespace toggles fence state and is always
        // kept, so "---" inside a code block survives.
        if (line.trimStart().startsWith("```")) {
            inFence = !inFence
            out.add(line)
            // A break directly after a fence line is kept, because afterBlank is false there.
            afterBlank = false
            continue
        }
        // A removed line does not update afterBlank, so "\n---\n***" drops both breaks since the
        // blank line still counts as the previous one.
        if (!inFence && afterBlank && isThematicBreak(line)) continue
        out.add(line)
        // A "---" directly under a text line is kept; in CommonMark that makes the text a setext
        // heading rather than a rule.
        afterBlank = line.isBlank()
    }
    // Joins with "\n", so kept lines and their original breaks come back unchanged.
    return out.joinToString("\n")
}

// Thematic break = three or more of one marker (- * _) with optional spaces, and
// nothing else on the line.
private fun isThematicBreak(line: String): Boolean {
    // Spaces and tabs are dropped first, so "- - -" becomes "---" and qualifies.
    val s = line.filterNot { it == ' ' || it == '\t' }
    // Fewer than three markers, as in "--", is not a break.
    if (s.length < 3) return false
    val c = s[0]
    // Lines starting with any other character return false immediately.
    if (c != '-' && c != '*' && c != '_') return false
    // Markers may not be mixed: "-*-" and "---a" both return false.
    return s.all { it == c }
}
