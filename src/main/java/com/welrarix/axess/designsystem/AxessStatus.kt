/*
 * Each status carries a fixed tone; SOON and DUE share ROSE.
 */
package com.welrarix.axess.designsystem

enum class AxessStatus(val tone: AxessTone) {
    FINE(AxessTone.LILAC),
    SOON(AxessTone.ROSE),
    DUE(AxessTone.ROSE),
    LATE(AxessTone.INK),
}
