package com.sysalix.app.media.audio

import android.media.AudioManager

/**
 * Remembers which call ids have already had answer media activated, so the same call
 * is only activated once per process.
 */
class CallAnswerMediaSession {
    /**
     * Ids are never removed, so a claimed id stays claimed for this instance's lifetime.
     */
    private val activatedCallIds = LinkedHashSet<String>()

    fun alreadyActivated(callId: String?): Boolean {
        val cid = callId?.trim().orEmpty()
        return cid.isNotEmpty() && activatedCallIds.contains(cid)
    }

    fun claim(callId: String?): Boolean {
        val cid = callId?.trim().orEmpty()
        // Blank ids always claim, so calls without an id are never deduplicated.
        if (cid.isEmpty()) return true
        // add returns false for a repeat, so only the first claim for an id wins.
        return activatedCallIds.add(cid)
    }

    fun applyVolume(audioManager: AudioManager): Int {
        val before = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
        val after = CallAnswerMediaActivation.effectiveVolume(before, max)
        // Writes only when the level changes. Flags 0 means no volume UI is shown.
        if (after != before) {
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, after, 0)
        }
        return after
    }
}
