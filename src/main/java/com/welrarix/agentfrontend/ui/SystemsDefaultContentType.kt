package com.welrarix.agentfrontend.ui

import kotlin.jvm.internal.Lambda

// Default content type for the systems list: every item maps to null.
internal object SystemsDefaultContentType : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    /**
     * Returning null for every item, null included, gives all rows one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
