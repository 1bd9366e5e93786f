// Stand-in for the code module of com.mikepenz:multiplatform-markdown-renderer (not served here):
// fenced and indented code blocks whose text is coloured by the dev.snipme Highlights stand-in,
// drawn through the served renderer's MarkdownCodeFence / MarkdownCodeBlock and code background.
package com.mikepenz.markdown.compose.elements

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp
import com.mikepenz.markdown.compose.LocalMarkdownColors
import com.mikepenz.markdown.compose.LocalMarkdownTypography
import dev.snipme.highlights.Highlights
import org.intellij.markdown.ast.ASTNode

/** A fenced code block (```lang), highlighted for its language. */
@Composable
fun MarkdownHighlightedCodeFence(content: String, node: ASTNode, highlights: Highlights.Builder) {
    MarkdownCodeFence(content, node, LocalMarkdownTypography.current.code) { code, language, style ->
        HighlightedCode(code, language, style, highlights)
    }
}

/** An indented code block, highlighted without a language. */
@Composable
fun MarkdownHighlightedCodeBlock(content: String, node: ASTNode, highlights: Highlights.Builder) {
    MarkdownCodeBlock(content, node, LocalMarkdownTypography.current.code) { code, language, style ->
        HighlightedCode(code, language, style, highlights)
    }
}

@Composable
private fun HighlightedCode(code: String, language: String?, style: TextStyle, builder: Highlights.Builder) {
    val text = remember(code, language, builder) { colour(builder.code(code).language(language).build()) }
    MarkdownCodeBackground(color = LocalMarkdownColors.current.codeBackground, modifier = Modifier.fillMaxWidth()) {
        Text(text, style = style, modifier = Modifier.horizontalScroll(rememberScrollState()).padding(8.dp))
    }
}

private fun colour(highlights: Highlights): AnnotatedString = buildAnnotatedString {
    append(highlights.code)
    highlights.spans().forEach { addStyle(SpanStyle(color = Color(0xFF000000.toInt() or it.rgb)), it.start, it.end) }
}
