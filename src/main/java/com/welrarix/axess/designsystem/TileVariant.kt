package com.welrarix.axess.designsystem

/**
 * Only two variants exist; any `when` over this enum must cover both.
 */
enum class TileVariant { DARK, LIGHT }
