/*
 * Builds the library tab: a landing screen with a two-column grid of category tiles, a page for
 * each category, and a guides hub. Static content comes from rememberContent(). The landing and
 * category screens also start info.load(), whose state supplies condition and CMS article lists.
 * LibraryOrder trims those lists into extra rows. Tiles and rows either push routes on
 * LocalAxessNav or call the open callbacks passed in.
 */
package com.welrarix.axess.feature.info

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PanTool
import androidx.compose.material.icons.outlined.Signpost
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrarix.axess.R
import com.welrarix.axess.core.value
import com.welrarix.axess.core.data.AxessContent
import com.welrarix.axess.core.model.AppArticle
import com.welrarix.axess.core.util.htmlToPlainText
import com.welrarix.axess.designsystem.AxessArt
import com.welrarix.axess.designsystem.AxessCta
import com.welrarix.axess.designsystem.AxessHeadline
import com.welrarix.axess.designsystem.AxessListRow
import com.welrarix.axess.designsystem.AxessPressCard
import com.welrarix.axess.designsystem.AxessSection
import com.welrarix.axess.designsystem.AxessTileArt
import com.welrarix.axess.designsystem.AxessTone
import com.welrarix.axess.designsystem.HeadlineSize
import com.welrarix.axess.designsystem.tabBarPadding
import com.welrarix.axess.feature.track.AxessPage
import com.welrarix.axess.feature.track.BodyText
import com.welrarix.axess.feature.track.EcCard
import com.welrarix.axess.feature.track.LocalAxessNav
import com.welrarix.axess.feature.track.rememberContent
import com.welrarix.axess.navigation.Routes
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessPaper

/**
 * Toolkit tile body: art on top, then a weighted spacer that pushes the title and the description
 * (at most three lines) to the bottom. This follows the same layout as CategoryTile's body.
 */
private val toolkitCardContent: @Composable ColumnScope.() -> Unit = {
    AxessTileArt(R.drawable.axess_icon_library, 56.dp)
    Spacer(Modifier.weight(1f).heightIn(min = 8.dp))
    Text(
        stringResource(R.string.library_toolkit_card_title),
        fontSize = 16.sp,
        fontWeight = FontWeight.ExtraBold,
        color = axessInk
    )
    Text(
        stringResource(R.string.library_toolkit_line),
        modifier = Modifier.padding(top = 2.dp),
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        color = axessInk,
        maxLines = 3
    )
}

/**
 * Empty body for the not-found page that LibraryCategoryScreen shows when the category id is
 * unknown.
 */
private val emptyPageLambda: @Composable ColumnScope.() -> Unit = {
}

/** Card fill by tone name; unknown names fall back to lilac. */
internal fun axessTone(name: String): AxessTone = when (name) {
    "white" -> AxessTone.WHITE
    "rose" -> AxessTone.ROSE
    "blush" -> AxessTone.BLUSH
    "soft" -> AxessTone.SOFT
    "petal" -> AxessTone.PETAL
    else -> AxessTone.LILAC
}

/**
 * Landing screen: intro, the EC card, then category tiles in pairs. The toolkit tile is always the
 * last cell.
 */
@Composable
internal fun LibraryScreen(info: InfoViewModel, onOpenCmsArticle: (Int) -> Unit) {
    val content = rememberContent()
    val nav = LocalAxessNav.current
    // Keyed on Unit, so load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { info.load() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(axessPaper)
            .verticalScroll(rememberScrollState())
            .tabBarPadding()
            .padding(start = 16.dp, end = 16.dp, bottom = 32.dp),
    ) {
        Column(Modifier.padding(top = 4.dp, bottom = 16.dp)) {
            AxessHeadline(text = stringResource(R.string.library_title), size = HeadlineSize.MD)
            BodyText(stringResource(R.string.library_line), Modifier.padding(top = 4.dp))
        }

        EcCard(content)

        // Two-column grid of category tiles.
        val cells = buildList<AxessContent.Category?> {
            addAll(LibraryOrder.categories(content))
            // A null cell stands for the toolkit tile. For example, five categories give six
            // cells, which make three full rows. Four categories give five cells, so the toolkit
            // sits alone in the last row.
            add(null) // Toolkit closes the grid
        }
        Column(
            modifier = Modifier.padding(top = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // chunked(2) yields pairs, with a single cell at the end when the count is odd.
            // IntrinsicSize.Min on the row plus fillMaxHeight on each tile makes both tiles as
            // tall as the taller one.
            cells.chunked(2).forEach { pair ->
                Row(
                    Modifier.height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    pair.forEach { cell ->
                        val tileModifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                        // Click lambdas are remembered on nav (and the cell), so they are only
                        // rebuilt when those change.
                        if (cell == null) {
                            ToolkitTile(
                                modifier = tileModifier,
                                onClick = remember(nav) { { nav.push("toolkit") } },
                            )
                        } else {
                            CategoryTile(
                                category = cell,
                                modifier = tileModifier,
                                onClick = remember(nav, cell) {
                                    { nav.push(Routes.libraryCategory(cell.id)) }
                                },
                            )
                        }
                    }
                    // A lone last tile gets a weighted spacer beside it, so it keeps half the
                    // width instead of stretching across the row.
                    if (pair.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Petal-toned card with the same minimum height, padding and corners as CategoryTile, so a mixed
 * row lines up.
 */
@Composable
private fun ToolkitTile(modifier: Modifier, onClick: () -> Unit) {
    AxessPressCard(
        modifier.heightIn(min = 148.dp),
        tone = AxessTone.PETAL,
        onClick = onClick,
        contentPadding = 22.dp,
        cornerRadius = 12.dp,
        content = toolkitCardContent,
    )
}

/**
 * The fill comes from axessTone(category.tone), so a tone name it doesn't know renders lilac.
 */
@Composable
private fun CategoryTile(
    category: AxessContent.Category,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    AxessPressCard(
        modifier.heightIn(min = 148.dp),
        tone = axessTone(category.tone),
        onClick = onClick,
        contentPadding = 22.dp,
        cornerRadius = 12.dp,
    ) {
        // Art slot: drawable, else a small ink glyph, else nothing.
        val art = AxessArt.drawableOrNull(category.art)
        // Only the "support" and "guides" ids have a fallback glyph. Other categories without
        // drawable art show no art, and the spacer still pushes the text down.
        val glyph: ImageVector? = when (category.id) {
            "support" -> Icons.Outlined.PanTool
            "guides" -> Icons.Outlined.Signpost
            else -> null
        }
        if (art != null) {
            AxessTileArt(art, 56.dp)
        } else if (glyph != null) {
            // The 56dp box gives the 32dp glyph the same slot drawable art would take, aligned to
            // the start edge.
            Box(Modifier.size(56.dp), contentAlignment = Alignment.CenterStart) {
                Icon(glyph, null, Modifier.size(32.dp), tint = axessInk)
            }
        }
        Spacer(Modifier.weight(1f).heightIn(min = 8.dp))
        Text(
            category.title,
            color = axessInk, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold,
        )
        Text(
            category.line,
            Modifier.padding(top = 2.dp),
            color = axessInk, fontSize = 12.sp, fontWeight = FontWeight.Medium,
            maxLines = 3,
        )
    }
}


/**
 * One row per CMS article. The summary HTML is flattened to plain text, and a blank result is
 * passed as null rather than an empty line.
 */
@Composable
private fun CmsRows(list: List<AppArticle>, onOpen: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        list.forEach { article ->
            AxessListRow(
                title = article.patientTitle,
                onClick = remember(onOpen, article) { { onOpen(article.id) } },
                line = article.summary.htmlToPlainText().takeIf(String::isNotBlank),
            )
        }
    }
}

/**
 * One category's library page: the contraception method grid, the guides
 * walkthrough, the category's articles, then STI condition briefs and CMS
 * extras.
 */
@Composable
internal fun LibraryCategoryScreen(
    id: String,
    info: InfoViewModel,
    onOpenCmsArticle: (Int) -> Unit,
    onOpenCondition: (Int) -> Unit,
) {
    val content = rememberContent()
    val nav = LocalAxessNav.current
    LaunchedEffect(Unit) { info.load() }
    // An unknown id returns early with a not-found page and an empty body. Everything below relies
    // on cat being present.
    val cat = content.category(id) ?: return AxessPage(stringResource(R.string.track_not_found), content = emptyPageLambda)
    AxessPage(cat.title, intro = cat.line, art = cat.art) {
        // The method grid — contraception's medicine shelf.
        if (id == "contraception") {
            AxessSection(stringResource(R.string.library_the_methods))
            Column(
                modifier = Modifier.padding(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Methods are laid out three per row, and each card pushes the method route for
                // its id.
                content.methods.chunked(3).forEach { row ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        row.forEach { m ->
                            AxessPressCard(
                                Modifier.weight(1f),
                                tone = AxessTone.WHITE,
                                onClick = remember(nav, m) {
                                    { nav.push(Routes.method(m.id, true)) }
                                },
                            ) {
                                Column(
                                    Modifier.fillMaxWidth(),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    // The art image is drawn only when the art name resolves to a
                                    // drawable; otherwise the card shows just the name.
                                    AxessArt.drawableOrNull(m.art)?.let {
                                        Image(
                                            painterResource(it), null, Modifier.size(48.dp),
                                            contentScale = ContentScale.Fit,
                                        )
                                    }
                                    Text(
                                        m.name, Modifier.padding(top = 4.dp),
                                        color = axessInk, fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                                    )
                                }
                            }
                        }
                        // Pads a short last row with weighted spacers. For example, ten methods
                        // give rows of 3, 3, 3 and 1, and the last row gets two spacers so its
                        // card stays one third wide.
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
        // The guides' home carries the replayable welcome walkthrough.
        if (id == "guides") {
            AxessCta(
                text = stringResource(R.string.profile_watch_welcome),
                onClick = remember(nav) { { nav.replayWelcome() } },
                modifier = Modifier.padding(bottom = 24.dp),
            )
        }

        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            content.articlesIn(id).forEach { a ->
                AxessListRow(
                    title = a.title,
                    onClick = remember(nav, a) { { nav.openArticle(a.id) } },
                    line = a.summary,
                )
            }
        }
        // Null until load has produced data. In that case both extra lists are empty and the "more
        // on this" section is left out.
        val catInfo = info.state.value
        // Condition briefs are shown only on the "stis" category, filtered against content by
        // LibraryOrder.stiExtras.
        val stis = if (id == "stis") catInfo?.conditions?.let { LibraryOrder.stiExtras(it, content) } ?: emptyList() else emptyList()
        // CMS extras apply to any category and are filtered by LibraryOrder.cmsExtras using the
        // category id.
        val cms = catInfo?.articles?.let { LibraryOrder.cmsExtras(it, content, id) } ?: emptyList()
        // The heading appears only when at least one of the two lists has entries.
        if (stis.isNotEmpty() || cms.isNotEmpty()) {
            AxessSection(stringResource(R.string.library_more_on_this), Modifier.padding(top = 24.dp))
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                stis.forEach { c ->
                    AxessListRow(
                        title = c.title,
                        onClick = remember(onOpenCondition, c) { { onOpenCondition(c.id) } },
                        line = c.summary.htmlToPlainText().takeIf(String::isNotBlank),
                    )
                }
                // CMS rows follow the condition rows in the same spaced column.
                CmsRows(cms, onOpenCmsArticle)
            }
        }
    }
}

/** The guides hub: the welcome walkthrough replay and the guide articles. */
@Composable
internal fun GuidesScreen() {
    // Unlike the category screen, this screen doesn't call info.load. It lists only the static
    // guide articles, under the walkthrough replay button.
    val content = rememberContent()
    val nav = LocalAxessNav.current
    AxessPage(
        title = stringResource(R.string.home_walkthrough_guides),
        intro = stringResource(R.string.guides_intro),
    ) {
        AxessCta(
            text = stringResource(R.string.profile_watch_welcome),
            onClick = remember(nav) { { nav.replayWelcome() } },
        )
        Column(Modifier.padding(top = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            content.articlesIn("guides").forEach { a ->
                AxessListRow(
                    title = a.title,
                    onClick = remember(nav, a) { { nav.openArticle(a.id) } },
                    line = a.summary,
                )
            }
        }
    }
}
