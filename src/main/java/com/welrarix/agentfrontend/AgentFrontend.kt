/*
 * Assembles the chat widget for a host app: each entry point uses the supplied storage or builds a
 * default secure one, wraps the config and storage in an APIClient, and hands all of them to a
 * ChatViewModel. The Compose overloads first fill unset appearance colors from the current
 * MaterialTheme, remember each object keyed on its inputs, and render ChatWidgetView. The
 * factories instead return the view model and pass the config through without resolving colors.
 */
package com.welrarix.agentfrontend

import android.content.Context
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.welrarix.agentfrontend.configuration.ChatAppearance
import com.welrarix.agentfrontend.configuration.ChatWidgetConfig
import com.welrarix.agentfrontend.networking.APIClient
import com.welrarix.agentfrontend.services.SecureStorageService
import com.welrarix.agentfrontend.services.StorageService
import com.welrarix.agentfrontend.ui.ChatWidgetView
import com.welrarix.agentfrontend.viewmodels.ChatViewModel

/**
 * Host-facing entry points. In Compose, supply a [ChatWidgetConfig] and optional storage overrides.
 */
object AgentFrontend {

    /**
     * Composable entry point with default secure storage.
     */
    @Composable
    fun ChatWidget(
        context: Context,
        config: ChatWidgetConfig,
        modifier: Modifier = Modifier,
    ) {
        val resolvedConfig = config.withResolvedAppearance()
        // Keyed only on the context and the two keys, so a theme change that produces a new
        // resolved config keeps this storage while the client and view model are rebuilt.
        val storage = remember(context, resolvedConfig.agentKey, resolvedConfig.anonymousTokenKey) {
            SecureStorageService.makeDefault(
                context = context,
                scope = resolvedConfig.agentKey,
                anonymousTokenKeys = setOf(resolvedConfig.anonymousTokenKey),
            )
        }
        // Remember keys are compared by equality, and the resolved config changes with the color
        // scheme, so switching between light and dark themes creates a new client and view model
        // and drops the old view model's state.
        val client = remember(resolvedConfig, storage) { APIClient(resolvedConfig, storage) }
        // Held only by remember, not by a ViewModelStore, so the view model is lost when this call
        // leaves the composition.
        val viewModel = remember(resolvedConfig, client, storage, context) {
            ChatViewModel(
                config = resolvedConfig,
                client = client,
                storage = storage,
                appContext = context,
            )
        }
        ChatWidgetView(
            viewModel = viewModel,
            config = resolvedConfig,
            modifier = modifier,
        )
    }

    /**
     * Composable entry point with explicit storage.
     */
    @Composable
    fun ChatWidget(
        context: Context,
        config: ChatWidgetConfig,
        storage: StorageService,
        modifier: Modifier = Modifier,
    ) {
        // The caller owns this storage; passing a new instance on each recomposition rebuilds the
        // client and the view model every time.
        val resolvedConfig = config.withResolvedAppearance()
        val client = remember(resolvedConfig, storage) { APIClient(resolvedConfig, storage) }
        val viewModel = remember(resolvedConfig, client, storage, context) {
            ChatViewModel(
                config = resolvedConfig,
                client = client,
                storage = storage,
                appContext = context,
            )
        }
        ChatWidgetView(
            viewModel = viewModel,
            config = resolvedConfig,
            modifier = modifier,
        )
    }

    /**
     * Non-Compose factory with default secure storage.
     */
    fun createViewModel(
        context: Context,
        config: ChatWidgetConfig,
    ): ChatViewModel {
        // Nothing is remembered here, so each call builds fresh storage, client and view model.
        val storage = SecureStorageService.makeDefault(
            context = context,
            scope = config.agentKey,
            anonymousTokenKeys = setOf(config.anonymousTokenKey),
        )
        val client = APIClient(config, storage)
        return ChatViewModel(config, client, storage, context)
    }

    fun createViewModel(
        context: Context,
        config: ChatWidgetConfig,
        storage: StorageService,
    ): ChatViewModel {
        val client = APIClient(config, storage)
        return ChatViewModel(config, client, storage, context)
    }
}

/**
 * Fill in any [ChatAppearance] color that was left at the `Color.Unspecified` sentinel with
 * the host's *current* MaterialTheme color. The result is re-computed whenever the color
 * scheme changes.
 */
@Composable
private fun ChatWidgetConfig.withResolvedAppearance(): ChatWidgetConfig {
    // Reading the theme inside a composable makes a color scheme change trigger recomposition of
    // this function.
    val colorScheme = MaterialTheme.colorScheme
    // Recomputed only when the config or the scheme changes; otherwise the same copied config is
    // returned, which keeps the callers' remember keys stable.
    return remember(this, colorScheme) {
        copy(appearance = appearance.resolveAgainst(colorScheme))
    }
}

/**
 * Only these five colors are filled in; for example, an Unspecified surfaceElevated becomes
 * surfaceContainerHigh, while any color set explicitly, and every other field, is kept as is.
 */
fun ChatAppearance.resolveAgainst(
    colorScheme: ColorScheme,
): ChatAppearance = copy(
    background = if (background == Color.Unspecified) colorScheme.background else background,
    surface = if (surface == Color.Unspecified) colorScheme.surface else surface,
    surfaceElevated = if (surfaceElevated == Color.Unspecified) colorScheme.surfaceContainerHigh else surfaceElevated,
    textPrimary = if (textPrimary == Color.Unspecified) colorScheme.onSurface else textPrimary,
    textSecondary = if (textSecondary == Color.Unspecified) colorScheme.onSurfaceVariant else textSecondary,
)
