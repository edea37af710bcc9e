package com.sysalix.app.media.audio

/**
 * Ob beim Guest eingehender Host-Ton ohne Notfall-Übersteuerung gilt: nicht pausiert,
 * Audio gewünscht, Host-Ton eingeschaltet und nicht zeitlich abgeschaltet.
 */
object GuestEmergencyIncoming {
    /**
     * Any single blocking condition decides. For example, paused true yields false whatever the
     * rest is.
     */
    fun withoutOverride(
        paused: Boolean,
        audioIntent: Boolean,
        hostAudioIncomingEnabled: Boolean,
        audioTimedOff: Boolean,
    ): Boolean = !paused && audioIntent && hostAudioIncomingEnabled && !audioTimedOff
}
