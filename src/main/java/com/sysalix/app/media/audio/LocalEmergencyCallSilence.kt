package com.sysalix.app.media.audio

/**
 * Remembers one silenced call id so that call is not presented again.
 */
class LocalEmergencyCallSilence {
    var silencedCallId: String? = null
        private set

    fun shouldPresent(incomingCallId: String?): Boolean {
        // A null or blank id is never presented.
        if (incomingCallId.isNullOrBlank()) return false
        return silencedCallId != incomingCallId
    }

    fun silence(callId: String) {
        // A blank id is ignored and any existing silence is kept.
        if (callId.isBlank()) return
        silencedCallId = callId
    }

    /** No incoming id → clear; same id → keep; new id → clear. */
    fun onIncoming(incomingCallId: String?) {
        // Keeping the silence for the same id stops a re-delivered call from being presented
        // again.
        when {
            incomingCallId == null -> silencedCallId = null
            silencedCallId == null -> Unit
            silencedCallId != incomingCallId -> silencedCallId = null
        }
    }
}
