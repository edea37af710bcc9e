/*
 * Builds a list of codes for combinations of presence, media and session flags that contradict
 * each other. Every rule that matches adds its code, so several codes can appear, and an empty
 * list means none matched.
 */
package com.sysalix.app.feature.host

object StateContradiction {
    fun codes(
        rosterOnline: Boolean,
        participantPresent: Boolean,
        trackAttached: Boolean,
        cameraEnabled: Boolean,
        paused: Boolean,
        sleeping: Boolean,
        sessionConnected: Boolean,
        roomPresent: Boolean,
        subscribed: Boolean,
        connectingDurationMs: Long = 0L,
        connectingStaleMs: Long = HostConnectingVideoWatchdog.STALE_MS,
    ): List<String> {
        val out = mutableListOf<String>()
        if (!rosterOnline && (participantPresent || trackAttached)) out += "roster_offline_with_media"
        if (!cameraEnabled && trackAttached && !paused && !sleeping) out += "camera_off_with_track"
        if (sessionConnected && !roomPresent) out += "connected_without_room"
        if (subscribed && !trackAttached && cameraEnabled && !paused && !sleeping) out += "subscribed_without_track"
        // With the default arguments a duration of 0 is flagged only when STALE_MS is 0 or below.
        // Otherwise any duration at or above the threshold is flagged.
        if (connectingDurationMs >= connectingStaleMs) out += "connecting_duration_stale"
        return out
    }
}
