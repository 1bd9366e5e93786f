/*
 * One content section; heading and text default to empty, link to null.
 */
package com.welrarix.axess.feature.info

data class CMSContentPart(val heading: String = "", val text: String = "", val link: String? = null)
