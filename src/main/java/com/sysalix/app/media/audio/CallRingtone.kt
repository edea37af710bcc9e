/*
 * Ring state lives in flags that start sets and stop clears. A single tick Runnable on the
 * main-looper Handler plays one tone burst and reposts itself until ringing goes false. The
 * ToneGenerator is created lazily on the first tick and released only in stop. If no Handler
 * exists, start still records state but never schedules a tick.
 */
package com.sysalix.app.media.audio

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Looping incoming-call ring via [ToneGenerator] on [AudioManager.STREAM_ALARM].
 *
 * Exactly one [ToneGenerator] plays at a time; cancel/dismiss/takeover call [stop].
 * Emergency calls use the same stream with a different tone and cadence.
 */
class CallRingtone {
    /**
     * Null when the main looper or Handler cannot be obtained; every use guards for it.
     */
    private val handler: Handler? =
        runCatching { Looper.getMainLooper()?.let { Handler(it) } }.getOrNull()
    private var tone: ToneGenerator? = null
    private var ringing = false
    private var activeCallId: String? = null
    private var activeKind: CallRingtoneKind = CallRingtoneKind.Call

    /** Start (or resume) a ring for [callId]. Idempotent for the same call+kind. */
    fun start(callId: String, kind: CallRingtoneKind = CallRingtoneKind.Call) {
        // The same call and kind are already ringing, so there is no restart and repeated starts
        // do not reset the cadence.
        if (ringing && activeCallId == callId && activeKind == kind) return
        if (ringing) stop("replace")
        ringing = true
        activeCallId = callId
        activeKind = kind
        runCatching { Log.i(TAG, "ringtone START callId=$callId kind=$kind stream=ALARM") }
        val h = handler ?: return
        // Removing first keeps a single tick chain; two chains would double the cadence.
        h.removeCallbacks(tick)
        h.post(tick)
    }

    /** Stop any in-flight ring. Safe to call when idle. */
    fun stop(reason: String = "stop") {
        // Also proceeds when ringing is false but a tone still exists, so a leftover generator is
        // released.
        if (!ringing && tone == null) return
        runCatching {
            Log.i(TAG, "ringtone STOP reason=$reason callId=$activeCallId kind=$activeKind")
        }
        ringing = false
        activeCallId = null
        activeKind = CallRingtoneKind.Call
        handler?.removeCallbacks(tick)
        try {
            tone?.stopTone()
        } catch (e: Exception) {
            // best effort
        }
        try {
            tone?.release()
        } catch (e: Exception) {
            // best effort
        }
        tone = null
    }

    fun isRinging(): Boolean = ringing

    fun activeCallId(): String? = activeCallId

    fun activeKind(): CallRingtoneKind = activeKind

    private val tick: Runnable = object : Runnable {
        override fun run() {
            if (!ringing) return
            try {
                when (activeKind) {
                    CallRingtoneKind.Call -> {
                        val g = ensureTone()
                        if (g != null) g.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, CALL_TONE_MS)
                    }
                    CallRingtoneKind.EmergencyCall -> {
                        val g = ensureTone()
                        if (g != null) g.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, EMERGENCY_TONE_MS)
                    }
                }
            } catch (t: Exception) {
                Log.w(TAG, "ringtone tick failed: ${t.message}")
            }
            // The delay counts from the start of the burst. A Call plays 450 ms of tone and then
            // about 1150 ms of silence; an EmergencyCall plays 700 ms on and 200 ms off.
            val repeatMs = when (activeKind) {
                CallRingtoneKind.Call -> CALL_REPEAT_MS
                CallRingtoneKind.EmergencyCall -> EMERGENCY_REPEAT_MS
            }
            handler?.postDelayed(this, repeatMs)
        }
    }

    private fun ensureTone(): ToneGenerator? {
        tone?.let { return it }
        return try {
            // 95 is on ToneGenerator's 0–100 volume scale. On failure this returns null, so the
            // tick skips the burst but keeps rescheduling.
            val g = ToneGenerator(AudioManager.STREAM_ALARM, 95)
            tone = g
            g
        } catch (t: Exception) {
            Log.e(TAG, "ringtone ToneGenerator failed: ${t.message}")
            null
        }
    }

    private companion object {
        const val TAG = "SysaLixAudio"
        const val CALL_TONE_MS = 450
        const val CALL_REPEAT_MS = 1_600L
        const val EMERGENCY_TONE_MS = 700
        const val EMERGENCY_REPEAT_MS = 900L
    }
}
