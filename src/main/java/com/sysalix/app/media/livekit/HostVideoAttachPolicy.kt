package com.sysalix.app.media.livekit

/**
 * Timing rules for recovering host video whose subscription stays empty or stops delivering frames.
 */
object HostVideoAttachPolicy {
    /** Minimum wall-time a publication must stay empty before resubscribe. */
    const val ATTACH_GRACE_MS: Long = 6_000L

    /** Minimum spacing between automatic re-subscribes for the same participant. */
    const val RESUBSCRIBE_QUIET_PERIOD_MS: Long = 8_000L

    const val FIRST_FRAME_WINDOW_MS: Long = 2_500L

    /** Default time without a new frame after which an attached track counts as stalled. */
    const val STALLED_FRAME_WINDOW_MS: Long = 12_000L

    fun needsEmptyTrackResubscribe(
        wantVideo: Boolean,
        subscribed: Boolean,
        trackAttached: Boolean,
    ): Boolean = wantVideo && subscribed && !trackAttached

    fun mayAutoRepairStalledFrames(
        hadAnyFrame: Boolean,
        lastFrameAtMs: Long,
        nowMs: Long,
        windowMs: Long = STALLED_FRAME_WINDOW_MS,
        firstFrameAtMs: Long = 0L,
    ): Boolean {
        // Needs a frame later than the first one, so a track that only ever delivered its first
        // frame, or a caller leaving firstFrameAtMs at 0, never triggers repair.
        if (!hadAnyFrame || firstFrameAtMs <= 0L || lastFrameAtMs <= firstFrameAtMs) return false
        return nowMs - lastFrameAtMs >= windowMs
    }

    fun attachInFlight(emptySinceMs: Long, nowMs: Long): Boolean {
        // Example: empty since 10_000, now 15_000 gives 5_000 < 6_000, so still in flight; at
        // 16_000 it is not.
        return nowMs - emptySinceMs < ATTACH_GRACE_MS
    }

    fun withinQuietPeriod(lastResubscribeAtMs: Long?, nowMs: Long): Boolean {
        if (lastResubscribeAtMs == null) return false
        return nowMs - lastResubscribeAtMs < RESUBSCRIBE_QUIET_PERIOD_MS
    }

    fun mustInitRendererOnBind(): Boolean = true

    fun mustRemovePreviousRenderer(
        previousTrack: Any?,
        newTrack: Any?,
    ): Boolean = previousTrack != null && previousTrack !== newTrack

    fun mustAddRendererOnBind(newTrack: Any?): Boolean = newTrack != null

    fun mustResinkOnComposeRemount(): Boolean = true

    fun androidViewUpdateMustRebind(): Boolean = true
}
