/*
 * Returns the value of a Loaded state; every other state yields null.
 */
@file:JvmName("LoadStateKt")

package com.welrarix.axess.core

val <T> LoadState<T>.value: T?
    get() = (this as? LoadState.Loaded)?.value
