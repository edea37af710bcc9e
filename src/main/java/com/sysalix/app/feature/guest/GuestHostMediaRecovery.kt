package com.sysalix.app.feature.guest

/**
 * Stall-recovery policy for the guest's host-camera subscription.
 *
 * When the host's frame flow stalls, the guest falls back to resubscribing the host's camera
 * track through the subscription gate.
 */
object GuestHostMediaRecovery {
    /**
     * Longest time after a pause signal during which a stalled receive is still attributed to
     * that pause.
     */
    const val SFU_PAUSE_MAX_SUPPRESS_MS = 30_000L

    /**
     * Minimum spacing between resubscribe bursts.
     */
    const val BURST_COOLDOWN_MS = 60_000L

    /**
     * Checked in declaration order inside decide; earlier outcomes win over later ones.
     */
    enum class Action {
        /** Host video not wanted, camera off or host paused: do nothing. */
        LEAVE_ALONE,

        /** Camera on but host participant or publication missing: keep waiting. */
        WAIT_FOR_HOST,

        /** Toggle the subscription gate off and on. */
        GATED_RESUBSCRIBE,

        /** Fresh frames are still flowing. No repair needed. */
        HEALTHY,
    }

    /**
     * One supervisor decision, from the poll's already-gathered inputs.
     *  - Host video not wanted, camera off or host paused: leave alone.
     *  - Host participant or publication missing: wait for the host.
     *  - Track not attached or frames stalled: resubscribe through the gate; otherwise healthy.
     */
    fun decide(
        wantsHostVideo: Boolean,
        hostParticipantPresent: Boolean,
        hostCameraEnabled: Boolean,
        hostPaused: Boolean,
        publicationPresent: Boolean,
        trackAttached: Boolean,
        framesStalled: Boolean,
    ): Action {
        // Runs first, so a paused or camera-off host with no publication is left alone rather than
        // waited on.
        if (!wantsHostVideo || !hostCameraEnabled || hostPaused) return Action.LEAVE_ALONE
        if (!hostParticipantPresent || !publicationPresent) return Action.WAIT_FOR_HOST
        // A missing attachment is repaired the same way as a stall.
        return if (!trackAttached || framesStalled) Action.GATED_RESUBSCRIBE else Action.HEALTHY
    }

    /**
     * Whether a stalled receive may be attributed to a pause of the stream.
     *
     * Only a paused stream that was seen active counts. An unknown pause time always suppresses;
     * otherwise a pause older than SFU_PAUSE_MAX_SUPPRESS_MS leaves the stall visible.
     */
    fun stallSuppressedBySfuPause(
        streamPaused: Boolean,
        streamSeenActive: Boolean,
        pausedSinceMs: Long,
        nowMs: Long,
    ): Boolean {
        if (!streamPaused || !streamSeenActive) return false
        // Zero or a negative time is treated as unknown and always suppresses.
        if (pausedSinceMs <= 0L) return true
        // Example: paused at 10_000. At 39_999 the gap is 29_999 and the stall stays suppressed;
        // at 40_000 it shows.
        return nowMs - pausedSinceMs < SFU_PAUSE_MAX_SUPPRESS_MS
    }

    /**
     * Does this action count as a healthy poll? HEALTHY and LEAVE_ALONE do; WAIT_FOR_HOST and
     * GATED_RESUBSCRIBE do not.
     */
    fun countsAsHealthy(action: Action): Boolean = action == Action.HEALTHY || action == Action.LEAVE_ALONE

    /**
     * Does a poll clear the accumulated recovery budget? When host video is no longer wanted, on a
     * new camera life cycle, or when the publication was replaced.
     */
    fun pollResetsRecoveryBudget(
        wantsHostVideo: Boolean,
        hostCameraTurnedOn: Boolean,
        publicationReplaced: Boolean,
    ): Boolean = !wantsHostVideo || hostCameraTurnedOn || publicationReplaced
}
