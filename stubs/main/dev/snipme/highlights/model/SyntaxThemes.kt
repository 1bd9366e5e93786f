// Stand-in for the syntax themes of dev.snipme:highlights (not served here): the "atom" palette
// that the chat's MessageView asks for, as RGB colours per token kind.
package dev.snipme.highlights.model

/** The colours of one syntax theme, as 0xRRGGBB. */
data class SyntaxTheme(
    val key: String,
    val code: Int,
    val keyword: Int,
    val string: Int,
    val literal: Int,
    val comment: Int,
)

/** The themes code can be highlighted in. */
object SyntaxThemes {
    /** Atom One, dark or light. */
    fun atom(darkMode: Boolean = false): SyntaxTheme =
        if (darkMode) SyntaxTheme("atom_dark", code = 0xABB2BF, keyword = 0xC678DD, string = 0x98C379, literal = 0xD19A66, comment = 0x5C6370)
        else SyntaxTheme("atom_light", code = 0x383A42, keyword = 0xA626A4, string = 0x50A14F, literal = 0x986801, comment = 0xA0A1A7)
}
