package com.welrarix.axess.core.data

/** How one day is marked: fine, or something felt different. */
enum class ThreadMark { OK, DIFFERENT }
