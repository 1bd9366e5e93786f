/*
 * Enumerates five log sections, with no labels or data attached.
 */
package com.welrarix.axess.feature.track

enum class LogSection { BLEEDING, PAIN, FEELINGS, PILL, SEX }
