/*
 * Library sections, each carrying the string resource for its label; libraryCategory files
 * articles into every section except ALL.
 */
package com.welrarix.axess.feature.info

import com.welrarix.axess.R

enum class LibraryCategory(val labelRes: Int) {
    ALL(R.string.library_all),
    CONTRACEPTION(R.string.label_contraception),
    STIS(R.string.library_stis),
    RELATIONSHIPS(R.string.library_relationships),
    WELLBEING(R.string.library_wellbeing),
    SUPPORT(R.string.library_support),
    TRACKER_GUIDES(R.string.library_tracker_guides),
    /**
     * OTHER shows the resources label, since it catches "resources" categories and any
     * unrecognised article.
     */
    OTHER(R.string.library_resources);
}
