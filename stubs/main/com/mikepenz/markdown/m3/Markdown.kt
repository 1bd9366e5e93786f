// Stand-in for the material3 module of com.mikepenz:multiplatform-markdown-renderer (not served
// here): Markdown, markdownColor and markdownTypography with the parameters the chat's MessageView
// passes, defaulting from MaterialTheme and handing on to the served core renderer
// (com.mikepenz.markdown.compose.Markdown).
package com.mikepenz.markdown.m3

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import com.mikepenz.markdown.compose.components.MarkdownComponents
import com.mikepenz.markdown.compose.components.markdownComponents
import com.mikepenz.markdown.model.DefaultMarkdownColors
import com.mikepenz.markdown.model.DefaultMarkdownTypography
import com.mikepenz.markdown.model.MarkdownColors
import com.mikepenz.markdown.model.MarkdownPadding
import com.mikepenz.markdown.model.MarkdownState
import com.mikepenz.markdown.model.MarkdownTypography
import com.mikepenz.markdown.model.markdownPadding

/** Renders [markdownState]'s markdown; links take [colors]' link colour, underlined. */
@Composable
fun Markdown(
    markdownState: MarkdownState,
    colors: MarkdownColors = markdownColor(),
    typography: MarkdownTypography = markdownTypography(),
    modifier: Modifier = Modifier,
    padding: MarkdownPadding = markdownPadding(),
    components: MarkdownComponents = markdownComponents(),
) {
    val linked = object : MarkdownTypography by typography {
        override val textLink = TextLinkStyles(
            typography.link.toSpanStyle().copy(color = colors.linkText, textDecoration = TextDecoration.Underline),
        )
    }
    com.mikepenz.markdown.compose.Markdown(
        markdownState = markdownState,
        colors = colors,
        typography = linked,
        modifier = modifier,
        padding = padding,
        components = components,
    )
}

/** Markdown colours from [text]; code and tables take the text colour. */
@Composable
fun markdownColor(
    text: Color = MaterialTheme.colorScheme.onBackground,
    linkText: Color = MaterialTheme.colorScheme.primary,
    codeBackground: Color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.1f),
    inlineCodeBackground: Color = codeBackground,
    dividerColor: Color = MaterialTheme.colorScheme.outlineVariant,
): MarkdownColors = DefaultMarkdownColors(
    text = text,
    codeText = text,
    inlineCodeText = text,
    linkText = linkText,
    codeBackground = codeBackground,
    inlineCodeBackground = inlineCodeBackground,
    dividerColor = dividerColor,
    tableText = text,
    tableBackground = codeBackground,
)

/** Markdown text styles, defaulting to MaterialTheme's typography. */
@Composable
fun markdownTypography(
    h1: TextStyle = MaterialTheme.typography.displaySmall,
    h2: TextStyle = MaterialTheme.typography.headlineLarge,
    h3: TextStyle = MaterialTheme.typography.headlineMedium,
    h4: TextStyle = MaterialTheme.typography.headlineSmall,
    h5: TextStyle = MaterialTheme.typography.titleLarge,
    h6: TextStyle = MaterialTheme.typography.titleMedium,
    text: TextStyle = MaterialTheme.typography.bodyLarge,
    code: TextStyle = MaterialTheme.typography.bodyMedium,
    inlineCode: TextStyle = text,
    quote: TextStyle = MaterialTheme.typography.bodyMedium,
    paragraph: TextStyle = MaterialTheme.typography.bodyLarge,
    ordered: TextStyle = MaterialTheme.typography.bodyLarge,
    bullet: TextStyle = MaterialTheme.typography.bodyLarge,
    list: TextStyle = MaterialTheme.typography.bodyLarge,
    link: TextStyle = text,
    table: TextStyle = text,
): MarkdownTypography = DefaultMarkdownTypography(
    h1 = h1, h2 = h2, h3 = h3, h4 = h4, h5 = h5, h6 = h6,
    text = text, code = code, inlineCode = inlineCode, quote = quote, paragraph = paragraph,
    ordered = ordered, bullet = bullet, list = list, link = link,
    textLink = TextLinkStyles(link.toSpanStyle()),
    table = table,
)
