package com.welrarix.axess.feature.home

/** Headline at the top of Home. */
sealed interface HomeHeadline {
    data object Hello : HomeHeadline
    data object BleedToday : HomeHeadline
    /**
     * Neither day nor days is range-checked here; zero and negative values are accepted.
     */
    data class BleedDay(val day: Int) : HomeHeadline
    data class BleedIn(val days: Int) : HomeHeadline
}
