package com.welrarix.axess.core.data

import java.io.IOException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class AxessContent(
  val schema: String,
) {
  @Serializable
  data class Category(
    val id: String,
    val title: String,
    val line: String = "",
    val art: String? = null,
    val tone: String = "lilac",
  )

  companion object {
    /**
     * Unknown keys are skipped, so content carrying fields this class lacks still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Decodes the bundled content, surfacing a schema mismatch as [IOException]. */
    @Throws(IOException::class)
    fun decode(raw: String): AxessContent {
      val content = try {
        json.decodeFromString<AxessContent>(raw)
      } catch (e: Exception) {
        throw IOException("The bundled app content could not be read.", e)
      }
      // Any schema under the axess-content/ prefix is accepted; the part after the prefix is never
      // checked.
      if (!content.schema.startsWith("axess-content/")) {
        throw IOException("Unknown app content schema ${content.schema}")
      }
      return content
    }
  }
}
