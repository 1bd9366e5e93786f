/*
 * Shows the cached sexual health toolkit PDF as a scrolling list of page images, and provides a
 * share button. ToolkitScreen opens a PdfRenderer on the cached file on the IO dispatcher. It
 * shows a spinner while opening and an unavailable message if opening fails. Each page item
 * renders its own bitmap under a mutex shared by all items, because a PdfRenderer allows only one
 * open page at a time. A floating pill shows the page number of the first visible item. The
 * renderer is closed when it is replaced or when the screen leaves composition.
 */
package com.welrarix.axess.feature.info

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welrarix.axess.R
import com.welrarix.axess.designsystem.AxessGlassButton
import com.welrarix.axess.designsystem.LocalTabBarInset
import com.welrarix.axess.ui.theme.axessGrape
import com.welrarix.axess.ui.theme.axessInk
import com.welrarix.axess.ui.theme.axessTextPrimary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Decorative icon (null description); the button's text carries the label.
 */
private val shareIconLambda: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.IosShare,
        contentDescription = null,
        modifier = Modifier.size(22.dp),
        tint = axessGrape
    )
}

/**
 * Full-screen PDF reader using the platform [PdfRenderer], rendering page by page to bitmaps.
 */
@Composable
fun ToolkitScreen() {
    val context = LocalContext.current
    // Renderer null with failed false means still opening. Failed true means opening threw.
    var renderer by remember { mutableStateOf<PdfRenderer?>(null) }
    var failed by remember { mutableStateOf(false) }
    val mutex = remember { Mutex() } // Serialises page rendering on the shared renderer.

    LaunchedEffect(Unit) {
        renderer = withContext(Dispatchers.IO) {
            // Any exception from opening the file or parsing the PDF becomes null, which then sets
            // failed.
            runCatching {
                PdfRenderer(ParcelFileDescriptor.open(SexualHealthToolkit.cachedFile(context), ParcelFileDescriptor.MODE_READ_ONLY))
            }.getOrNull()
        }
        failed = renderer == null
    }
    // The renderer is captured in a local, so onDispose closes the instance this effect saw,
    // whether the renderer is replaced or the screen leaves.
    DisposableEffect(renderer) {
        val r = renderer
        onDispose { r?.close() }
    }

    val r = renderer
    // failed is checked before r == null because a failure also leaves the renderer null.
    when {
        failed -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Text(stringResource(R.string.toolkit_unavailable), color = axessTextPrimary)
        }
        r == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        else -> {
            val listState = rememberLazyListState()
            // The page count is read once per renderer.
            val pageCount = remember(r) { r.pageCount }
            val tabBar = LocalTabBarInset.current
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // Bottom padding adds the tab bar inset, so the last page can scroll clear of the
                // tab bar.
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize().background(Color(0xFFEFEFF4)),
                    contentPadding = PaddingValues(2.dp, 2.dp, 2.dp, 8.dp + tabBar),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(pageCount) { index -> ToolkitPage(r, index, pageCount, mutex) }
                }
                // firstVisibleItemIndex is zero-based, hence the +1. When page three is the first
                // visible item, the pill shows 3.
                Text(
                    stringResource(R.string.toolkit_page, listState.firstVisibleItemIndex + 1, pageCount),
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 16.dp + tabBar)
                        .background(axessInk.copy(alpha = 0.8f), CircleShape)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

@Composable
fun ToolkitShareButton() {
    val context = LocalContext.current
    AxessGlassButton(stringResource(R.string.toolkit_share), onClick = { SexualHealthToolkit.share(context) }, icon = shareIconLambda)
}

@Composable
private fun ToolkitPage(renderer: PdfRenderer, index: Int, pageCount: Int, mutex: Mutex) {
    // Keyed on renderer and index, so rendering restarts for a new renderer or page. The value
    // starts null, which shows the placeholder.
    val bitmap by produceState<Bitmap?>(null, renderer, index) {
        value = withContext(Dispatchers.IO) {
            // Only one page may be open on the shared renderer at a time, so every item takes this
            // lock before opening its page.
            mutex.withLock {
                runCatching {
                    renderer.openPage(index).use { page ->
                        val scale = 1080f / page.width
                        Bitmap.createBitmap((page.width * scale).toInt(), (page.height * scale).toInt(), Bitmap.Config.ARGB_8888)
                            .also {
                                // A new ARGB_8888 bitmap is transparent, so it is filled white
                                // first. Otherwise undrawn areas would show the grey list behind
                                // them.
                                it.eraseColor(AndroidColor.WHITE)
                                // A null clip and null transform draw the whole page scaled to
                                // fill the bitmap.
                                page.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            }
                    }
                }.getOrNull()
            }
        }
    }
    val pageLabel = stringResource(R.string.toolkit_page, index + 1, pageCount)
    // Each page gets its label as an accessibility description, since the image itself has none.
    Column(Modifier.fillMaxWidth().background(Color.White).semantics { contentDescription = pageLabel }) {
        val loaded = bitmap
        if (loaded == null) {
            // The placeholder keeps a portrait height tied to the width. A 360dp-wide item is
            // about 509dp tall.
            Box(Modifier.fillMaxWidth().aspectRatio(0.707f), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            Image(
                bitmap = loaded.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.FillWidth,
            )
        }
    }
}
