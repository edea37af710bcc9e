/*
 * Pure checks deciding when an empty host audio subscription may be resubscribed; both time
 * windows use a strict less-than on elapsed milliseconds.
 */
package com.sysalix.app.media.livekit

object HostAudioAttachPolicy {
    const val ATTACH_GRACE_MS = 3_000L
    const val RESUBSCRIBE_QUIET_PERIOD_MS = 4_000L

    fun attachInFlight(emptySinceMs: Long, nowMs: Long): Boolean =
        nowMs - emptySinceMs < ATTACH_GRACE_MS

    /**
     * No prior resubscribe means no quiet period.
     */
    fun withinQuietPeriod(lastResubscribeAtMs: Long?, nowMs: Long): Boolean =
        lastResubscribeAtMs != null && nowMs - lastResubscribeAtMs < RESUBSCRIBE_QUIET_PERIOD_MS

    fun needsEmptyTrackResubscribe(wantAudio: Boolean, subscribed: Boolean, trackAttached: Boolean): Boolean =
        wantAudio && subscribed && !trackAttached
}
