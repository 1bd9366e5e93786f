// Stand-in for dev.snipme:highlights (not served here): a small syntax highlighter that finds the
// comments, strings, number literals and common keywords of C-like and script languages in a piece
// of code and colours them from a SyntaxTheme. MessageView builds it with Builder().theme(...); the
// code-fence stand-in hands it the code and the fence's language.
package dev.snipme.highlights

import dev.snipme.highlights.model.SyntaxTheme
import dev.snipme.highlights.model.SyntaxThemes

/** The coloured ranges of [code]. */
class Highlights private constructor(val code: String, val theme: SyntaxTheme, private val language: String?) {

    /** A range [start, end) of the code in colour [rgb] (0xRRGGBB). */
    data class ColorSpan(val start: Int, val end: Int, val rgb: Int)

    /** Every comment, string, literal and keyword, in order and without overlaps. */
    fun spans(): List<ColorSpan> {
        val hashComments = language?.lowercase() in HASH_COMMENT_LANGUAGES
        val pattern = if (hashComments) HASH_TOKENS else TOKENS
        return pattern.findAll(code).mapNotNull { m ->
            val rgb = when {
                m.groups["comment"] != null -> theme.comment
                m.groups["string"] != null -> theme.string
                m.groups["number"] != null -> theme.literal
                m.value in KEYWORDS -> theme.keyword
                else -> return@mapNotNull null
            }
            ColorSpan(m.range.first, m.range.last + 1, rgb)
        }.toList()
    }

    /** Collects the theme, language and code to highlight. */
    class Builder {
        private var theme: SyntaxTheme = SyntaxThemes.atom()
        private var language: String? = null
        private var code: String = ""

        fun theme(theme: SyntaxTheme) = apply { this.theme = theme }
        fun language(language: String?) = apply { this.language = language }
        fun code(code: String) = apply { this.code = code }
        fun build() = Highlights(code, theme, language)
    }

    private companion object {
        const val STRING = """(?<string>"(?:[^"\\\n]|\\.)*"|'(?:[^'\\\n]|\\.)*'|`[^`]*`)"""
        const val NUMBER = """(?<number>\b\d+(?:\.\d+)?[fFlL]?\b)"""
        const val WORD = """\b[A-Za-z_]\w*\b"""
        val TOKENS = Regex("""(?<comment>//[^\n]*|/\*[\s\S]*?\*/)|$STRING|$NUMBER|$WORD""")
        val HASH_TOKENS = Regex("""(?<comment>#[^\n]*)|$STRING|$NUMBER|$WORD""")
        val HASH_COMMENT_LANGUAGES = setOf("python", "py", "sh", "bash", "shell", "zsh", "ruby", "rb", "yaml", "yml", "r", "toml")
        val KEYWORDS = setOf(
            "abstract", "and", "as", "async", "await", "break", "case", "catch", "class", "const", "continue",
            "data", "def", "default", "del", "do", "elif", "else", "enum", "export", "extends", "false", "final",
            "finally", "for", "from", "fun", "func", "function", "if", "implements", "import", "in", "interface",
            "is", "lambda", "let", "new", "nil", "none", "None", "not", "null", "object", "or", "override",
            "package", "pass", "private", "protected", "public", "raise", "return", "self", "static", "struct",
            "super", "switch", "this", "throw", "True", "False", "true", "try", "typeof", "val", "var", "void",
            "when", "while", "with", "yield",
        )
    }
}
