package com.sysalix.app.media.livekit

/** Audio recovery pass scheduled after the attach grace period; runs only for the current session generation. */
object HostAudioPostGraceScheduler {
    fun delayMs(): Long = HostAudioAttachPolicy.ATTACH_GRACE_MS

    /**
     * A pass scheduled under an older generation is dropped even if a newer session is active.
     */
    fun shouldRunScheduledPass(
        sessionActive: Boolean,
        scheduledGeneration: Long,
        currentGeneration: Long,
    ): Boolean =
        sessionActive && scheduledGeneration == currentGeneration

    /**
     * Cancels once no wanted, subscribed sid lacks its track.
     */
    fun shouldCancelBecauseHealthy(anyWantedSubscribedWithoutTrack: Boolean): Boolean =
        !anyWantedSubscribedWithoutTrack
}
