/*
 * Plays a repeating alarm-stream tone for whichever alert kind was last passed to sync. Each alert
 * kind has its own runnable that plays one tone and reposts itself on the handler, which defaults
 * to one bound to the main looper. Before a tick is posted, sync cancels pending ticks, so only
 * one loop runs at a time. The ToneGenerator is created on the first tick and released only when
 * the kind returns to None. Without a handler, sync still records the kind but no tone plays, and
 * tone and log failures are swallowed by runCatching.
 */
package com.sysalix.app.media.audio

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Plays repeating alert tones through [ToneGenerator] for the current [HostAlertKind].
 */
class HostAlertPlayer(
    private val handler: Handler? = runCatching { Looper.getMainLooper()?.let { Handler(it) } }.getOrNull(),
) {
    // Created lazily by ensureTone and set back to null by releaseTone.
    private var tone: ToneGenerator? = null
    private var current: HostAlertKind = HostAlertKind.None

    private val callTick = object : Runnable {
        override fun run() {
            // Stops the loop if the kind changed after this run was already dispatched;
            // removeCallbacks only cancels runs still queued.
            if (current != HostAlertKind.Call) return
            playTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, CALL_TONE_MS)
            handler?.postDelayed(this, CALL_REPEAT_MS)
        }
    }

    private val emergencyTick = object : Runnable {
        override fun run() {
            if (current != HostAlertKind.Emergency) return
            // Each 700 ms tone starts 900 ms after the last, leaving about 200 ms of silence,
            // against 450 ms every 2.6 s for calls.
            playTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, EMERGENCY_TONE_MS)
            handler?.postDelayed(this, EMERGENCY_REPEAT_MS)
        }
    }

    fun sync(kind: HostAlertKind) {
        // Repeated calls with an unchanged kind return here, so they neither restart nor
        // double-post the loop.
        if (kind == current) return
        stopTicks()
        current = kind
        when (kind) {
            // Switching between Call and Emergency keeps the generator and only stops its tone;
            // None frees it.
            HostAlertKind.None -> releaseTone()
            HostAlertKind.Call -> handler?.post(callTick)
            HostAlertKind.Emergency -> handler?.post(emergencyTick)
        }
        log("host alert -> $kind")
    }

    fun stop() {
        sync(HostAlertKind.None)
    }

    fun currentKind(): HostAlertKind = current

    private fun stopTicks() {
        handler?.removeCallbacks(callTick)
        handler?.removeCallbacks(emergencyTick)
        runCatching { tone?.stopTone() }
    }

    private fun playTone(toneType: Int, durationMs: Int) {
        runCatching {
            ensureTone()?.startTone(toneType, durationMs)
        }.onFailure { log("host alert tone failed: ${it.message}") }
    }

    private fun ensureTone(): ToneGenerator? {
        tone?.let { return it }
        // If construction fails, the result is null and playTone skips the tone, so the next tick
        // tries again.
        return runCatching {
            ToneGenerator(AudioManager.STREAM_ALARM, VOLUME).also { tone = it }
        }.getOrNull()
    }

    private fun releaseTone() {
        runCatching { tone?.stopTone() }
        runCatching { tone?.release() }
        tone = null
    }

    private fun log(message: String) {
        runCatching { Log.i("SysaLixAudio", message) }
    }

    private companion object {
        /**
         * On ToneGenerator's scale of 0 to 100.
         */
        const val VOLUME = 95
        const val CALL_TONE_MS = 450
        const val CALL_REPEAT_MS = 2_600L
        const val EMERGENCY_TONE_MS = 700
        const val EMERGENCY_REPEAT_MS = 900L
    }
}
