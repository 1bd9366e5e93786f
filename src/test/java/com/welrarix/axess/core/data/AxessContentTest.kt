/*
 * Decodes small hand-written content documents with AxessContent.decode and queries the result. It
 * checks that decode tolerates unknown keys but turns a wrong schema, broken JSON or a missing
 * required field into an IOException with a fixed message.
 */
package com.welrarix.axess.core.data

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Test

class AxessContentTest {
    /**
     * Builds a minimal valid document; the two parameters swap in a bad schema or a different
     * methods array. The "extra" key checks that unknown fields are ignored.
     */
    private fun doc(schema: String = "axess-content/1", methods: String = METHODS) = """
        {"schema":"$schema","extra":true,
         "emergency":{"id":"ec","title":"Emergency","text":"Act fast","article":"emergency-contraception"},
         "methods":$methods,
         "links":{"book":"https://book.example/"},
         "articles":[{"id":"pep","category":"stis","title":"PEP","summary":"s","sections":[{"id":"a","lines":[{"id":"l","text":"t"}]}]}]}
    """

    @Test
    fun decodesTheDocumentAndRejectsBadSchemaOrShapeAsIOException() {
        val content = AxessContent.decode(doc())
        val ring = content.method(AxessMethod.RING)!!
        // Method texts are looked up by key.
        assertEquals("Change it monthly", ring.text("status"))
        // An absent key does not throw; it gives an empty text.
        assertEquals("", ring.text("missing"))
        // SOON maps to the "soon" entry in the states object; every state shares STATE, whose
        // label is "21".
        assertEquals("21", ring.states!!.of(InjectionStatus.SOON).label)
        assertEquals(listOf("pep"), content.articlesIn("stis").map { it.id })
        assertEquals("https://book.example/", content.link("book"))

        val foreign = assertThrows(IOException::class.java) { AxessContent.decode(doc(schema = "other/1")) }
        assertEquals("Unknown app content schema other/1", foreign.message)
        // The input is cut off mid-object. The parser error is kept as the cause beneath the fixed
        // user-facing message.
        val malformed = assertThrows(IOException::class.java) { AxessContent.decode("{\"schema\":") }
        assertEquals("The bundled app content could not be read.", malformed.message)
        assertNotNull(malformed.cause)
        // A method without its required "more" link fails the whole document.
        assertThrows(IOException::class.java) {
            AxessContent.decode(doc(methods = """[{"id":"ring","name":"Ring","short":"r","tracker":"ring","about":{"title":"t","lines":[]}}]"""))
        }
    }

    private companion object {
        /**
         * One state object is reused for all five injection states, so any state lookup gives the
         * same label.
         */
        const val STATE = """{"label":"21","title":"t","text":"x"}"""
        /**
         * Carries every field the decoder needs for a ring method, including the "more" link that
         * the last assertion removes, plus a help card with a show condition.
         */
        const val METHODS = """[{"id":"ring","name":"Ring","short":"r","tracker":"ring","more":{"label":"More"},
            "about":{"title":"About","lines":[{"id":"a","text":"t"}]},"texts":{"status":"Change it monthly"},
            "states":{"started":$STATE,"fine":$STATE,"soon":$STATE,"due":$STATE,"late":$STATE},
            "help":{"title":"Help","cards":[{"id":"c","title":"c","steps":[{"id":"s.urgent","text":"Call"}],"show":{"miniPillHours":12}}]}}]"""
    }
}
