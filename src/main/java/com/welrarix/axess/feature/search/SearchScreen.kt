/*
 * Builds a search screen that matches a typed query against tools, methods, built-in articles, CMS
 * library articles and conditions, contacts and clinics, then shows the hits in titled groups.
 * SearchScreen loads the services and optional info view models once. It turns their state into
 * search items and recomputes the results through AxessSearch.search whenever the query or any of
 * those inputs change. A blank query shows suggestion chips, while a non-blank query with no hits
 * shows a link to the chatbot. Each Group draws only when its lists are non-empty, and row taps go
 * either to the navigator or to the caller's callbacks.
 */
package com.welrarix.axess.feature.search

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welrarix.axess.R
import com.welrarix.axess.core.value
import com.welrarix.axess.core.util.htmlToPlainText
import com.welrarix.axess.designsystem.AxessArt
import com.welrarix.axess.designsystem.AxessHeadline
import com.welrarix.axess.designsystem.AxessKitChip
import com.welrarix.axess.designsystem.AxessListRow
import com.welrarix.axess.designsystem.AxessSection
import com.welrarix.axess.designsystem.HeadlineSize
import com.welrarix.axess.designsystem.axessBorderWidth
import com.welrarix.axess.designsystem.tabBarPadding
import com.welrarix.axess.feature.info.InfoViewModel
import com.welrarix.axess.feature.info.LibraryOrder
import com.welrarix.axess.feature.info.patientTitle
import com.welrarix.axess.feature.services.ServicesViewModel
import com.welrarix.axess.feature.track.ChipRow
import com.welrarix.axess.feature.track.LinkText
import com.welrarix.axess.feature.track.LocalAxessNav
import com.welrarix.axess.feature.track.rememberContent
import com.welrarix.axess.navigation.Routes
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessMutedInk
import com.welrarix.axess.ui.theme.axessPaper

/** Search screen: search field + grouped results. */
@Composable
fun SearchScreen(
    services: ServicesViewModel,
    /** The CMS library is searched too. Omitted/null → only the built-in
     *  articles/methods/clinics. */
    info: InfoViewModel? = null,
    /** Opens a CMS article / condition result. */
    onOpenCmsArticle: (Int) -> Unit = {},
    onOpenCondition: (Int) -> Unit = {},
    onOpenClinic: (Int) -> Unit,
) {
    // The content is passed both to the LibraryOrder filters and to AxessSearch.search, and it is
    // a remember key, so a new content value rebuilds the CMS items and the results.
    val content = rememberContent()
    val nav = LocalAxessNav.current
    // rememberSaveable keeps the typed query when the activity is recreated, for example after a
    // rotation, so the results come back without retyping.
    var query by rememberSaveable { mutableStateOf("") }

    // The Unit key makes this run once when the screen enters composition; typing and
    // recomposition never trigger another load.
    LaunchedEffect(Unit) {
        services.load()
        info?.load() // CMS library index for search; absent in previews
    }

    // String ids are resolved to text on each recomposition; the new map is equal by content to
    // the previous one, so as a remember key it does not force a new search unless a title
    // actually changes.
    val toolTitles = TOOL_TITLES.mapValues { stringResource(it.value) }
    // Before the services load finishes the state is null, so clinic search works on an empty list
    // instead of failing.
    val clinics = (services.state.value ?: emptyList()).map {
        AxessSearch.ClinicItem(it.id, it.name, it.region, it.postcode)
    }
    // CMS library entries are searched like the built-in articles/methods:
    // articles in a library category with extras, and STI conditions as
    // condition hits. Summaries are reduced to plain text.
    val cmsState = info?.state?.value
    // Rebuilt only when the info state or content changes; an article is kept only if it maps to a
    // library category and cmsExtras, given just that one article, returns something for that
    // category.
    val cmsArticles = remember(cmsState, content) {
        cmsState?.articles.orEmpty()
            .filter {
                val cat = LibraryOrder.cmsCategory(it)
                cat != null && LibraryOrder.cmsExtras(listOf(it), content, cat).isNotEmpty()
            }
            .map {
                AxessSearch.CmsItem(it.id, it.patientTitle, it.summary.htmlToPlainText())
            }
    }
    // Conditions are filtered as a whole list by stiExtras; a null info model or state gives an
    // empty list, so no condition hits appear.
    val cmsConditions = remember(cmsState, content) {
        LibraryOrder.stiExtras(cmsState?.conditions.orEmpty(), content)
            .map {
                AxessSearch.CmsItem(it.id, it.title, it.summary.htmlToPlainText())
            }
    }
    // The lambda gives AxessSearch a tool's title by its id; an id missing from TOOL_TITLES yields
    // an empty title, so that tool is matched against "".
    val results = remember(query, clinics, toolTitles, cmsArticles, cmsConditions) {
        AxessSearch.search(query, content, clinics, cmsArticles, cmsConditions) { tool ->
            toolTitles[tool.id] ?: ""
        }
    }
    // A single remembered requester is attached to the text field, so the same instance survives
    // recomposition.
    val focus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current

    Column(
        Modifier.fillMaxSize().background(axessPaper)
            .verticalScroll(rememberScrollState())
            .tabBarPadding()
            .padding(start = 16.dp, end = 16.dp, bottom = 32.dp),
    ) {
        AxessHeadline(
            stringResource(R.string.search_title),
            Modifier.padding(top = 4.dp, bottom = 16.dp),
            size = HeadlineSize.MD,
        )
        // Search field: pill, white fill, ink border, magnifier + clear.
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp)
                .background(Color.White, CircleShape)
                .border(axessBorderWidth, axessInk, CircleShape)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(Icons.Outlined.Search, null, Modifier.size(20.dp), tint = axessInk)
            Box(Modifier.weight(1f)) {
                // The placeholder is drawn first inside the box, and the text field is then drawn
                // over it, so it shows only while the query is empty.
                if (query.isEmpty()) {
                    Text(stringResource(R.string.search_placeholder),
                        color = axessMutedInk, fontSize = 16.sp)
                }
                BasicTextField(
                    value = query, onValueChange = { query = it },
                    singleLine = true, textStyle = TextStyle(color = axessInk, fontSize = 16.sp),
                    cursorBrush = SolidColor(axessInk),
                    modifier = Modifier.fillMaxWidth().focusRequester(focus),
                )
            }
            // Clearing sets the query to "", which also brings back the placeholder and the
            // suggestion chips below.
            if (query.isNotEmpty()) {
                IconButton(onClick = { query = "" }, modifier = Modifier.size(40.dp)) {
                    Icon(Icons.Outlined.Close, stringResource(R.string.search_clear), tint = axessInk)
                }
            }
        }

        // The check is isBlank, not isEmpty: a query of "  " hides the placeholder and shows the
        // clear button, yet still lists suggestions instead of a no-results message.
        if (query.isBlank()) {
            // Suggestions + not-records caption.
            ChipRow(Modifier.padding(top = 16.dp)) {
                for (s in AxessSearch.SUGGESTIONS) {
                    // A chip tap copies the suggestion into the query, which starts a search, and
                    // removes focus from the text field.
                    AxessKitChip(s, selected = false, onClick = {
                        query = s; focusManager.clearFocus()
                    }, role = Role.Button)
                }
            }
            Text(stringResource(R.string.search_not_records),
                Modifier.padding(top = 12.dp), color = axessMutedInk, fontSize = 13.sp)
        } else if (results.total == 0) {
            // Nothing found: point to the chatbot instead.
            Column(
                Modifier.fillMaxWidth().padding(vertical = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The current query is formatted into the no-results message, so the user sees
                // exactly what matched nothing.
                Text(
                    stringResource(R.string.search_no_results, query),
                    color = axessInk, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                LinkText(stringResource(R.string.search_ask_chat),
                    onClick = { nav.push("chatbot") })
            }
        }

        // The groups sit outside the if/else above, so each one appears whenever its result list
        // is non-empty, whichever branch ran.
        Group(stringResource(R.string.search_tools), results.tools.isNotEmpty()) {
            for (t in results.tools) {
                // The row title comes from the same map as the search text, with the same
                // empty-string fallback.
                AxessListRow(toolTitles[t.id] ?: "", onClick = { nav.push(t.route) })
            }
        }
        Group(stringResource(R.string.search_methods), results.methods.isNotEmpty()) {
            for (m in results.methods) {
                AxessListRow(
                    title = m.name, onClick = { nav.push(Routes.method(m.id, true)) },
                    line = m.short,
                    leading = {
                        AxessArt.drawableOrNull(m.art)?.let { res ->
                            Image(painterResource(res), null, Modifier.size(40.dp),
                                contentScale = ContentScale.Fit)
                        }
                    },
                )
            }
        }
        // The info group appears if any of its three lists has hits; rows are listed as built-in
        // articles, then conditions, then CMS articles.
        Group(stringResource(R.string.tab_info),
            results.articles.isNotEmpty() || results.cmsArticles.isNotEmpty()
                || results.conditions.isNotEmpty()) {
            for (a in results.articles) {
                AxessListRow(a.title, onClick = { nav.openArticle(a.id) }, line = a.summary)
            }
            for (c in results.conditions) {
                AxessListRow(c.title, onClick = { onOpenCondition(c.id) },
                    line = c.summary.ifBlank { null })
            }
            for (a in results.cmsArticles) {
                AxessListRow(a.title, onClick = { onOpenCmsArticle(a.id) },
                    line = a.summary.ifBlank { null })
            }
        }
        Group(stringResource(R.string.tab_services), results.contacts.isNotEmpty()) {
            for (c in results.contacts) {
                // Every contact row opens the same "contacts" route, whichever contact was tapped.
                AxessListRow(c.name, onClick = { nav.push("contacts") },
                    line = c.line)
            }
        }
        Group(stringResource(R.string.search_clinics), results.clinics.isNotEmpty()) {
            for (c in results.clinics) {
                AxessListRow(c.name, onClick = { onOpenClinic(c.id) }, line = c.region)
            }
        }
    }
}

/** Section heading + rows spaced 10dp; nothing when [show] is false. */
@Composable
private fun Group(title: String, show: Boolean, rows: @Composable () -> Unit) {
    // An early return leaves no heading or empty column behind for a group with no hits.
    if (!show) return
    AxessSection(title, Modifier.padding(top = 24.dp))
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { rows() }
}

/** Plain box around [content], top-start aligned. */
@Composable
private fun Box(modifier: Modifier, content: @Composable () -> Unit) {
    // The fully qualified name calls the library Box; an unqualified call here would resolve to
    // this private function and recurse.
    androidx.compose.foundation.layout.Box(modifier) { content() }
}

/**
 * The keys must equal the tool ids that AxessSearch returns; any other id gets an empty title both
 * in matching and in its row.
 */
private val TOOL_TITLES = mapOf(
    "lasttest" to R.string.test_title,
    "symptoms" to R.string.home_check_symptoms,
    "diary" to R.string.home_sex_diary,
    "contraception" to R.string.home_record_contraception,
    "calendar" to R.string.home_calendar,
    "clinics" to R.string.home_find_clinic,
    "services" to R.string.home_services,
    "prep" to R.string.home_track_prep,
)
