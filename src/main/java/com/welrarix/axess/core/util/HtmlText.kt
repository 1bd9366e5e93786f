package com.welrarix.axess.core.util

import androidx.core.text.HtmlCompat

/**
 * The visible text of a CMS rich-text fragment: tags dropped, entities decoded, outer blank space
 * trimmed. Plain text passes through unchanged.
 */
fun String.htmlToPlainText(): String =
    HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()
