package com.welrarix.agentfrontend.voice

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Reads messages aloud through the platform's text-to-speech engine. [speakingId] tells which
 * message is playing; [recentSpoken] is what was last read, so that the recogniser can tell the
 * user's voice from the agent's own (barge-in).
 */
class VoiceController(context: Context) {
    private val appContext = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private var tts: TextToSpeech? = null
    private var ready = false
    private var pending: Pair<String, String>? = null

    /** The id of the message being read, or null. */
    var speakingId: String? by mutableStateOf(null)
        private set

    /** The text most recently read aloud. */
    var recentSpoken: String = ""
        private set

    /** Reads [text] (message [id]) aloud, replacing whatever is playing. */
    fun speak(id: String, text: String) {
        speakingId = id
        recentSpoken = text
        if (tts != null) {
            if (ready) say(id, text) else pending = id to text
            return
        }
        pending = id to text
        tts = TextToSpeech(appContext) { status ->
            main.post {
                ready = status == TextToSpeech.SUCCESS
                val (i, t) = pending ?: return@post
                pending = null
                if (ready) say(i, t) else finished(i)
            }
        }.apply {
            setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String) = Unit
                override fun onDone(utteranceId: String) = finished(utteranceId)
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String) = finished(utteranceId)
            })
        }
    }

    /** Plays or stops message [id]. */
    fun toggle(id: String, text: String) = if (speakingId == id) stop() else speak(id, text)

    /** Stops reading aloud. */
    fun stop() {
        pending = null
        tts?.stop()
        speakingId = null
    }

    /** Releases the engine. */
    fun shutdown() {
        stop()
        tts?.shutdown()
        tts = null
        ready = false
    }

    private fun say(id: String, text: String) {
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, id)
    }

    private fun finished(utteranceId: String) {
        main.post { if (speakingId == utteranceId) speakingId = null }
    }
}
