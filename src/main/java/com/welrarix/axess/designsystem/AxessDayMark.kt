/*
 * Four plain day-mark values with no data or behaviour of their own.
 */
package com.welrarix.axess.designsystem

enum class AxessDayMark {
    NONE,
    TAKEN,
    MISSED,
    BREAK,
}
