package com.welrarix.axess.feature.info

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.welrarix.axess.R
import java.io.File
import java.io.IOException

// The sexual health toolkit PDF, bundled in assets and shared through a FileProvider.
object SexualHealthToolkit {
    const val ASSET = "sexual_health_toolkit.pdf"

    // Copies the bundled PDF out to the cache so a FileProvider can share it.
    @Throws(IOException::class)
    fun cachedFile(context: Context): File {
        val dir = File(context.cacheDir, "toolkit").apply { mkdirs() }
        val file = File(dir, ASSET)
        // The copy is made only when the file is missing or empty, so later shares reuse the
        // cached copy.
        if (!file.exists() || file.length() == 0L) {
            context.assets.open(ASSET).use { input ->
                file.outputStream().use { output -> input.copyTo(output) }
            }
        }
        return file
    }

    // Opens a share chooser for the PDF; failures are ignored.
    fun share(context: Context) {
        with(context) {
            // Failures from the asset copy, from getUriForFile or from a missing share target are
            // all swallowed here.
            runCatching {
                // The authority must equal the FileProvider's declared authority, or getUriForFile
                // throws.
                val uri: Uri = FileProvider.getUriForFile(this,
                    "${packageName}.toolkit", cachedFile(this))
                // NEW_TASK lets the chooser start from a non-Activity context.
                startActivity(Intent(Intent.ACTION_SEND).apply {
                    type = "application/pdf"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // The read grant lets the chosen app open the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }.let { Intent.createChooser(it, getString(R.string.toolkit_share)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
            }
        }
    }
}
