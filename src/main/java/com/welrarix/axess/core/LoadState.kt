package com.welrarix.axess.core

/** Async-load state for screens backed by one of the repositories. */
sealed interface LoadState<out T> {
    /**
     * Idle, Loading and Failed are LoadState<Nothing>, so the out variance lets them fit any
     * LoadState<T>.
     */
    data object Idle : LoadState<Nothing>
    data object Loading : LoadState<Nothing>
    data class Loaded<T>(val value: T) : LoadState<T>
    data class Failed(val message: String) : LoadState<Nothing>
}
