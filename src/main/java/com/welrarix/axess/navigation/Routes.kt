/*
 * Holds route patterns with {placeholders} together with builder functions that produce concrete
 * routes of the same shape. A builder must keep the path and query keys of its pattern, because a
 * built route is only useful if it fits the pattern it stands for.
 */
package com.welrarix.axess.navigation

import java.time.LocalDate

/** Centralised route string constants and argument helpers. */
object Routes {
    const val HOME = "home"
    const val INFO_FOCUS_GUIDES = "tracker-guides"
    const val INFO_FOCUS_STI = "sti"
    /**
     * TabDestination.INFO matches a destination against this exact pattern string, not against the
     * concrete route that info() builds.
     */
    const val INFO_PATTERN = "info?articleSlug={articleSlug}&focus={focus}"
    const val CONTACTS = "contacts"
    const val SERVICES = "services"
    const val PROFILE = "profile"
    const val PRIVACY = "privacy"
    const val SEARCH = "search"
    const val GUIDES = "guides"

    const val DIARY = "diary"

    const val CALENDAR = "calendar"
    const val PREP_TRACKER = "prep"

    const val SERVICES_OVERVIEW = "services-overview"
    const val CONTRACEPTION = "contraception"
    const val TOOLKIT = "toolkit"
    const val SYMPTOM_CHECKER = "symptom-checker"
    const val CHATBOT = "chatbot"

    const val STI_DETAIL = "sti/{id}"
    const val ARTICLE_DETAIL = "article/{id}"
    const val CLINIC_DETAIL = "clinic/{id}"

    /**
     * method(id) fills this pattern with info=false by default, so method("x") yields
     * "method/x?info=false".
     */
    const val METHOD_PATTERN      = "method/{id}?info={info}"
    const val DIARY_ENTRY_PATTERN = "diary/entry?id={id}&date={date}"
    const val NOTIFICATION_DEBUG = "debug/notifications"

    // ── URL builders ──────────────────────────────────────────────────────
    fun method(id: String, info: Boolean = false) = "method/$id?info=$info"

    /**
     * Null arguments become empty values rather than dropped keys. info() therefore returns
     * "info?articleSlug=&focus=", which still carries both query keys declared in INFO_PATTERN.
     */
    fun info(
        articleSlug: String? = null,
        focus: String? = null,
    ) = "info?articleSlug=${articleSlug.orEmpty()}&focus=${focus.orEmpty()}"

    /**
     * A null id or date leaves its query value empty, so diaryEntry() gives
     * "diary/entry?id=&date=". A date is written with LocalDate.toString, in ISO year-month-day
     * form.
     */
    fun diaryEntry(id: Long? = null, date: LocalDate? = null) =
        "diary/entry?id=${id ?: ""}&date=${date ?: ""}"

    /**
     * The sti, article and clinic builders take Int ids, while content and library take Strings.
     * Each inserts the value unchanged.
     */
    fun stiDetail(id: Int) = "sti/$id"

    const val CONTENT_ARTICLE_PATTERN = "content/{id}"
    fun contentArticle(id: String) = "content/$id"

    const val LIBRARY_CATEGORY_PATTERN = "library/{id}"
    fun libraryCategory(id: String) = "library/$id"
    fun articleDetail(id: Int) = "article/$id"

    fun clinicDetail(id: Int) = "clinic/$id"
}
