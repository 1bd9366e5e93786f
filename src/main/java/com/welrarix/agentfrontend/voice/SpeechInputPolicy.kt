package com.welrarix.agentfrontend.voice

/** How dictation behaves. */
data class SpeechInputPolicy(
    /** Silence after the last recognised words before the dictated text is sent. */
    val silenceTimeoutMillis: Long = 2_000,
    /** BCP-47 language to recognise; null follows the device. */
    val language: String? = null,
    val preferOffline: Boolean = false,
    /**
     * Keep listening after a dictated message is sent, so that speaking over the reply being read
     * aloud interrupts it (barge-in), and dictation resumes once it ends.
     */
    val handsFree: Boolean = false,
)
