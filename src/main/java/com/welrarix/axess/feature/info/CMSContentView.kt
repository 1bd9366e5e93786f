package com.welrarix.axess.feature.info

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.welrarix.axess.core.model.AppCallToAction
import com.welrarix.axess.core.model.AppContentBlock
import com.welrarix.axess.feature.support.UrgentHelpCard
import com.welrarix.axess.ui.theme.axessPurple
import com.welrarix.axess.ui.theme.axessTextPrimary

/**
 * Top-level val, so every caller gets the same lambda instance.
 */
private val doneLabelLambda: @Composable RowScope.() -> Unit = {
    Text("Done")
}

private val urgentHelpLambda: @Composable () -> Unit = {
    Text("Urgent help")
}

/**
 * Matches any opening or closing HTML tag; text containing one is parsed with [Html.fromHtml],
 * otherwise it is used as plain text.
 */
private val htmlTagPattern = Regex("</?[A-Za-z][^>]*>")

/**
 * Turns CMS text (optionally HTML) into a [SpannableStringBuilder] whose links are replaced by
 * [ClickableSpan]s that open through [openCMSLink]. Links that [CMSLink.safeUrl] rejects lose
 * their span entirely.
 */
internal fun cmsRichText(html: String): SpannableStringBuilder {
    val spanned = if (html.contains(htmlTagPattern)) {
        Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
    } else {
        html
    }
    val spannable = SpannableStringBuilder(spanned)
    // Linkify runs on a plain-text copy so the links it finds can be compared against the spans
    // the HTML already carries.
    val linkified = SpannableStringBuilder(spannable.toString())
    Linkify.addLinks(linkified, Linkify.WEB_URLS or Linkify.PHONE_NUMBERS)
    for (span in linkified.getSpans(0, linkified.length, URLSpan::class.java)) {
        val start = linkified.getSpanStart(span)
        val end = linkified.getSpanEnd(span)
        // Only add a detected link where the HTML has no link of its own.
        if (spannable.getSpans(start, end, URLSpan::class.java).isEmpty()) {
            spannable.setSpan(URLSpan(span.url), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
    // Replace every URL span with a ClickableSpan that routes through openCMSLink.
    for (span in spannable.getSpans(0, spannable.length, URLSpan::class.java)) {
        val start = spannable.getSpanStart(span)
        val end = spannable.getSpanEnd(span)
        spannable.removeSpan(span)
        // The URL span is removed before the check, so a link that safeUrl rejects keeps its text
        // but loses any click behaviour.
        val safe = CMSLink.safeUrl(span.url) ?: continue
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                openCMSLink(widget.context, safe)
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return spannable
}

/**
 * Opens a CMS link with the platform intent system if [CMSLink.safeUrl] accepts it; `tel:` links
 * open the dialer. Shows a toast when no app can handle the link.
 */
internal fun openCMSLink(context: Context, url: String) {
    // The URL is checked again here so that every caller gets the same filtering, not only the
    // spans built above.
    val cleanUrl = CMSLink.safeUrl(url) ?: return
    // ACTION_DIAL only fills in the dialer and needs no call permission.
    val action = if (cleanUrl.startsWith("tel:")) Intent.ACTION_DIAL else Intent.ACTION_VIEW
    try {
        context.startActivity(Intent(action, Uri.parse(cleanUrl)))
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, "No app can open this link: $cleanUrl", Toast.LENGTH_LONG).show()
    } catch (_: SecurityException) {
        Toast.makeText(context, "Unable to open this link: $cleanUrl", Toast.LENGTH_LONG).show()
    }
}

/**
 * Renders CMS rich text inside a [TextView] so its [ClickableSpan]s respond to taps, using the
 * theme's primary text color and brand purple for links.
 */
@Composable
fun CMSRichText(html: String) {
    // Blank text renders nothing, with no empty TextView.
    if (html.isBlank()) return
    // The text is parsed again only when `html` changes; recompositions with the same text reuse
    // the spans.
    val spanned = remember(html) { cmsRichText(html) }
    AndroidView(
        modifier = Modifier.fillMaxWidth(),
        factory = { context ->
            TextView(context).apply {
                textSize = 16f
                setTextColor(axessTextPrimary.toArgb())
                setLinkTextColor(axessPurple.toArgb())
                setTextIsSelectable(true)
                // Must come after setTextIsSelectable(true), because making the text selectable
                // installs its own movement method, and ClickableSpan taps only work with
                // LinkMovementMethod.
                movementMethod = LinkMovementMethod.getInstance()
            }
        },
        update = { textView ->
            textView.text = spanned
        }
    )
}

@Composable
fun CMSExternalLink(label: String, raw: String?) {
    val context = LocalContext.current
    val url = CMSLink.safeUrl(raw)
    if (url != null) {
        TextButton(onClick = { openCMSLink(context, url) }) { Text(label) }
    } else {
        // When the link is rejected, the label still appears as rich text but is not clickable.
        CMSRichText(label)
    }
}

@Composable
fun CMSContentBlocks(blocks: List<AppContentBlock>) {
    blocks.forEach { block ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (block.type == "warning_callout") Color(0xFFFFF3E0) else Color.Transparent)
                .padding(if (block.type == "warning_callout") 14.dp else 0.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            block.presentation.forEach { item ->
                if (item.heading.isNotBlank()) Text(item.heading, fontWeight = FontWeight.Bold)
                // A non-null but unsafe link falls back to the plain rendering inside
                // CMSExternalLink.
                if (item.link != null) CMSExternalLink(item.text, item.link) else CMSRichText(item.text)
            }
        }
    }
}

@Composable
fun CMSCTA(cta: AppCallToAction, onRoute: ((String) -> Unit)? = null) {
    val context = LocalContext.current
    var showDialog by remember { mutableStateOf(false) }

    Button(onClick = {
        when (val destination = cta.destination(onRoute != null)) {
            is CMSCTADestination.External -> openCMSLink(context, destination.url)
            is CMSCTADestination.Route -> onRoute?.invoke(destination.route)
            CMSCTADestination.Help -> showDialog = true
        }
    }) { Text(cta.label.ifBlank { "Get support" }) }

    if (showDialog) {
        AlertDialog(onDismissRequest = { showDialog = false }, confirmButton = {
            TextButton(onClick = { showDialog = false }, content = doneLabelLambda)
        }, title = urgentHelpLambda, text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.verticalScroll(rememberScrollState())) {
                // The Help dialog also acts as a fallback, so this notice appears whenever the CTA
                // did not ask for urgent help directly.
                if (cta.appRoute != "urgent-help") Text("This action isn't available here. You can still get help using the services below.")
                UrgentHelpCard()
            }
        })
    }
}
