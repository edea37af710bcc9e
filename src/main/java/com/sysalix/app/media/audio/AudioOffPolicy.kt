package com.sysalix.app.media.audio

/**
 * Unified local capture / incoming playback posture.
 */
object AudioOffPolicy {
    /**
     * The emergency override publishes the mic even when the effective audio intent is off.
     */
    fun shouldPublishLocalMic(
        audioIntentEffective: Boolean,
        emergencyMicOverride: Boolean,
    ): Boolean = audioIntentEffective || emergencyMicOverride

    /** Guests mute subscribed remote audio whenever incoming audio is not allowed. */
    fun guestSpeakerMuted(incomingAllowed: Boolean): Boolean = !incomingAllowed

    /**
     * The emergency override allows playback regardless. guestSpeakerMuted is the negation of this
     * result.
     */
    fun shouldAllowIncomingRemoteAudio(
        audioIncomingEffective: Boolean,
        emergencyIncomingOverride: Boolean,
    ): Boolean = audioIncomingEffective || emergencyIncomingOverride
}
