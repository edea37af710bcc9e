package com.sysalix.app.feature.host

object HostConnectingVideoWatchdog {
    /** How long a live affected tile may connect before watchdog treats it as stale. */
    const val STALE_MS = 15_000L

    const val INTERVAL_MS = 8_000L
    const val MAX_ATTEMPTS = 5

    /**
     * True when a wanted track is missing, fewer than MAX_ATTEMPTS tries were made, and either no
     * attempt is recorded (0 or less) or INTERVAL_MS has passed. For example, a last attempt at
     * 10_000 with now at 18_000 qualifies.
     */
    fun shouldReattach(
        missingWantedTrack: Boolean,
        lastAttemptAtEpochMs: Long,
        nowEpochMs: Long,
        attempts: Int,
    ): Boolean {
        if (!missingWantedTrack) return false
        if (attempts >= MAX_ATTEMPTS) return false
        return lastAttemptAtEpochMs <= 0L ||
            nowEpochMs - lastAttemptAtEpochMs >= INTERVAL_MS
    }

    /** Tile has waited loading for at least [STALE_MS]. */
    fun connectingUnusuallyLong(
        missingWantedTrack: Boolean,
        waitingSinceEpochMs: Long,
        nowEpochMs: Long,
    ): Boolean =
        missingWantedTrack &&
            waitingSinceEpochMs > 0L &&
            nowEpochMs - waitingSinceEpochMs >= STALE_MS

    /**
     * All four must hold; any local off-state means no video is expected.
     */
    fun shouldHaveRenderableVideo(
        cameraEnabled: Boolean,
        paused: Boolean,
        sleeping: Boolean,
        hostWantsVideo: Boolean,
    ): Boolean = cameraEnabled && !paused && !sleeping && hostWantsVideo
}
