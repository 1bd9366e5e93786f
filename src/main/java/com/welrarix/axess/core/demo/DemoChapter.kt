/*
 * Holds a demo chapter's title and subtitle resource ids and ordered steps.
 */
package com.welrarix.axess.core.demo

data class DemoChapter(
    val titleRes: Int,
    val subtitleRes: Int,
    val steps: List<DemoStep>,
)
