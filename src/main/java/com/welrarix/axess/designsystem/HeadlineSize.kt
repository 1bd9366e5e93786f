package com.welrarix.axess.designsystem

/**
 * Declared in the order XL, LG, MD, SM; reordering changes ordinal values.
 */
enum class HeadlineSize { XL, LG, MD, SM }
