/*
 * Turns text into speech by getting a short-lived token from the voice service, posting the text
 * with that token, and playing the returned audio through a MediaPlayer. speak is the entry point:
 * it cancels earlier playback, then synthesizeAndPlay gets a token from fetchToken, downloads the
 * audio and builds a player, and awaitPlayback suspends until that player finishes. The fields
 * cachedToken and tokenExpiry are shared across calls, as are player and playerContinuation. The
 * player and continuation fields let stop() or a later speak end the current utterance.
 */
package com.welrarix.axess.core.demo

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
import com.welrarix.axess.core.AppConfig
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Android TTS backed by the voice service.
 *
 * Two-stage flow:
 *   1. POST <base>/token/  → token (with optional expires_at)
 *   2. POST <base> with Bearer token → audio/mpeg bytes
 *
 * The token is cached; we only re-fetch when it's within 30s of expiry.
 *
 * The audio bytes are written to a temp file and played by MediaPlayer.
 *
 * All [Log] calls use the "ElevenLabsTts" tag, so filtering logcat on it
 * shows the full TTS lifecycle (token fetch, synth, playback).
 */
class ElevenLabsTts(
    private val voiceBaseUrl: String = AppConfig.VOICE_TTS_BASE,
    private val voiceId: String = "",
) {

    private val tag = "ElevenLabsTts"

    /**
     * The connect limit is 15 seconds and each read may wait up to 30 seconds. Both the token
     * request and the synthesis request go through this one client.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private var cachedToken: String? = null
    /**
     * Holds epoch milliseconds. Its start value of 0 fails the freshness check, so the first call
     * always fetches a token.
     */
    private var tokenExpiry: Long = 0L

    private var player: MediaPlayer? = null
    /**
     * Set only while awaitPlayback is suspended. cancelInFlight resumes it so that a waiting speak
     * returns early.
     */
    private var playerContinuation: CancellableContinuation<Unit>? = null

    init {
        Log.i(tag, "ElevenLabsTts initialised, base=$voiceBaseUrl voiceId=$voiceId")
    }

    /**
     * Speak [text]. Suspending — returns when playback finishes or is stopped.
     * Any previous utterance is cancelled first; failures are logged, not thrown.
     */
    suspend fun speak(text: String) {
        // A blank call returns before cancelInFlight, so it leaves any current utterance playing.
        if (text.isBlank()) { Log.w(tag, "speak: empty text, skipping"); return }
        Log.i(tag, "speak: starting (text length=${text.length})")
        // Resuming the old continuation lets the previous speak call return normally, and it
        // releases the previous player before a new one is built.
        cancelInFlight()
        try {
            synthesizeAndPlay(text)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine still ends. All other errors are
            // only logged.
            throw e
        } catch (e: Throwable) {
            Log.e(tag, "speak failed: ${e.message}", e)
        }
    }

    /** Cancel the currently playing (or pending) utterance. */
    fun stop() {
        cancelInFlight()
    }

    private fun cancelInFlight() {
        playerContinuation?.let {
            // The isActive check avoids resuming a continuation a second time, which would throw.
            if (it.isActive) it.resume(Unit)
        }
        playerContinuation = null
        // stop can throw on a player in the wrong state, and both calls can run on a player that
        // has already been released. Each call is wrapped on its own so a failing stop does not
        // skip release.
        try {
            player?.stop()
        } catch (_: Throwable) {}
        try {
            player?.release()
        } catch (_: Throwable) {}
        player = null
    }

    private suspend fun fetchToken(): String? = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // The cached token is reused only when more than 30 seconds remain. For example, with
        // expiry at now + 20000 ms the check fails and a new token is fetched.
        cachedToken?.let { tok ->
            if (tokenExpiry > now + 30_000L) {
                Log.d(tag, "fetchToken: using cached token")
                return@withContext tok
            }
        }

        // Trimming keeps the slash from doubling. A base ending in "/tts/" becomes
        // ".../tts/token/".
        val url = voiceBaseUrl.trimEnd('/') + "/token/"
        Log.d(tag, "fetchToken: POST $url")
        val request = Request.Builder()
            .url(url)
            .post("{}".toRequestBody("application/json".toMediaType()))
            .build()
        try {
            http.newCall(request).execute().use { resp ->
                Log.d(tag, "fetchToken: ${resp.code} ${resp.message}")
                if (!resp.isSuccessful) {
                    Log.w(tag, "fetchToken: non-2xx status, body=${resp.body?.string()}")
                    // return@use leaves only the use block, so that block's null becomes
                    // fetchToken's result and the response is still closed.
                    return@use null
                }
                val body = resp.body?.string() ?: run {
                    Log.w(tag, "fetchToken: empty body")
                    return@use null
                }
                val json = try { JSONObject(body) } catch (e: Exception) {
                    Log.w(tag, "fetchToken: bad JSON: $body", e)
                    return@use null
                }
                // optString gives an empty string for a missing key, and takeIf turns that into
                // null.
                val token = json.optString("token").takeIf { it.isNotEmpty() }
                if (token == null) {
                    Log.w(tag, "fetchToken: no token in response: $body")
                    return@use null
                }
                cachedToken = token
                // Parse the ISO8601 expires_at; fall back to now + 5 min
                // if it's missing or malformed.
                val expiresAt = json.optString("expires_at")
                // A missing expires_at reaches parse as an empty string and throws. The expiry
                // then becomes now + 300000 ms.
                tokenExpiry = try {
                    Instant.parse(expiresAt).toEpochMilli()
                } catch (_: Throwable) {
                    System.currentTimeMillis() + 5 * 60_000L
                }
                Log.i(tag, "fetchToken: ok, expires=$tokenExpiry")
                token
            }
        } catch (e: IOException) {
            Log.e(tag, "fetchToken: network failure: ${e.message}", e)
            null
        } catch (e: Exception) {
            Log.e(tag, "fetchToken: unexpected: ${e.message}", e)
            null
        }
    }

    private suspend fun synthesizeAndPlay(text: String) {
        // With no token, the method returns quietly and speak finishes as if playback had ended.
        val token = fetchToken() ?: run {
            Log.w(tag, "synthesizeAndPlay: no token, aborting")
            return
        }
        // The synthesis endpoint is the base URL itself
        val url = voiceBaseUrl
        val payload = JSONObject().apply {
            put("text", text)
            put("voice_id", voiceId)
        }
        Log.d(tag, "synthesizeAndPlay: POST $url (text length=${text.length})")
        val request = Request.Builder()
            .url(url)
            .post(payload.toString().toRequestBody("application/json".toMediaType()))
            .header("Accept", "audio/mpeg")
            .header("Authorization", "Bearer $token")
            .build()

        // Set when the player fails before awaitPlayback takes over its listeners.
        var failed = false
        // NonCancellable hands back a player made after a cancel, so awaitPlayback releases it.
        val mp = withContext(Dispatchers.IO + NonCancellable) {
            try {
                http.newCall(request).execute().use { resp ->
                    Log.d(tag, "synthesizeAndPlay: ${resp.code} ${resp.message} (content-type=${resp.header("Content-Type")})")
                    if (!resp.isSuccessful) {
                        Log.w(tag, "synthesizeAndPlay: non-2xx, body=${resp.body?.string()}")
                        return@use null
                    }
                    val audio = resp.body?.bytes() ?: run {
                        Log.w(tag, "synthesizeAndPlay: empty body")
                        return@use null
                    }
                    Log.d(tag, "synthesizeAndPlay: got ${audio.size} bytes")
                    // A zero-length body creates no temp file or player.
                    if (audio.isEmpty()) return@use null
                    val tempFile = File.createTempFile("axess_tts_", "")
                    tempFile.deleteOnExit()
                    tempFile.writeBytes(audio)
                    MediaPlayer().apply {
                        setAudioAttributes(
                            AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .build(),
                        )
                        // The player reads from the temp file path, not from the byte array.
                        setDataSource(tempFile.absolutePath)
                        setOnPreparedListener { prepared ->
                            Log.i(tag, "MediaPlayer prepared, starting")
                            // The temp file is deleted once the player is prepared. If preparation
                            // fails, the file stays until deleteOnExit runs.
                            tempFile.delete()
                            prepared.start()
                        }
                        setOnErrorListener { _, what, extra ->
                            Log.e(tag, "MediaPlayer error what=$what extra=$extra")
                            // This only records the failure. awaitPlayback later replaces this
                            // listener with one that resumes the wait.
                            failed = true
                            true
                        }
                        // prepareAsync returns at once, and playback starts later in the prepared
                        // listener. Because of that, mp is returned before any audio plays.
                        prepareAsync()
                    }
                }
            } catch (e: IOException) {
                Log.e(tag, "synthesizeAndPlay: network failure: ${e.message}", e)
                null
            } catch (e: Exception) {
                Log.e(tag, "synthesizeAndPlay: unexpected: ${e.message}", e)
                null
            }
        }
        if (mp == null) return

        // Publishing the player lets stop() or a newer speak release it while this call is
        // waiting.
        player = mp
        // If preparation already failed, no completion would ever come, so the wait is skipped.
        if (!failed) awaitPlayback(mp)
        // Teardown runs after completion, an error, or an early resume from cancelInFlight. In the
        // last case the player may already be released, and the resulting exceptions are
        // swallowed.
        try { mp.stop() } catch (_: Throwable) {}
        try { mp.release() } catch (_: Throwable) {}
        // A newer speak may already have stored its own player here. The field is cleared only if
        // it still points to mp.
        if (player === mp) player = null
    }

    // Suspends until playback completes, errors out, or the continuation is resumed by cancelInFlight().
    private suspend fun awaitPlayback(mp: MediaPlayer) {
        suspendCancellableCoroutine<Unit> { cont ->
            playerContinuation = cont
            // If the speak coroutine is cancelled, the player is stopped and released here. The
            // cancellation exception then skips the cleanup after awaitPlayback.
            cont.invokeOnCancellation {
                try { mp.stop() } catch (_: Throwable) {}
                try { mp.release() } catch (_: Throwable) {}
            }
            mp.setOnCompletionListener {
                Log.d(tag, "MediaPlayer playback complete")
                // The identity check ignores a callback whose wait was already ended or replaced
                // by cancelInFlight, so a continuation is never resumed twice.
                if (playerContinuation === cont) {
                    playerContinuation = null
                    cont.resume(Unit)
                }
            }
            mp.setOnErrorListener { _, what, extra ->
                Log.e(tag, "MediaPlayer async error what=$what extra=$extra")
                if (playerContinuation === cont) {
                    playerContinuation = null
                    cont.resume(Unit)
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
        }
    }
}
