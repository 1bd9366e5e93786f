package com.welrarix.axess.core.data

/** Why a day's pill was not taken, as chosen in the log sheet. */
enum class PillSkipReason { FORGOT, RESTARTING, BREAK, OTHER }
