/*
 * Plays a short beep on the alarm stream for remote test alerts, running all work on the main
 * looper.
 */
package com.sysalix.app.devicehealth

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

internal object DiagnosticTonePlayer {
    private val handler = Handler(Looper.getMainLooper())

    /**
     * The tone is released durationMs + 80 ms after starting, which is 530 ms by default. Any
     * failure is swallowed, so the caller never sees an exception.
     */
    fun playRemoteTestTone(durationMs: Int = 450) {
        handler.post {
            try {
                val tone = ToneGenerator(AudioManager.STREAM_ALARM, 70)
                tone.startTone(ToneGenerator.TONE_PROP_BEEP, durationMs)
                handler.postDelayed({
                    try {
                        tone.release()
                    } catch (_: Throwable) {
                    }
                }, durationMs + 80L)
            } catch (_: Throwable) {
            }
        }
    }
}
