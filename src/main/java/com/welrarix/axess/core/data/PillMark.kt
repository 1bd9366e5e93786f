/*
 * Marks a pill as taken, missed or break, with no other data.
 */
package com.welrarix.axess.core.data

enum class PillMark { TAKEN, MISSED, BREAK }
