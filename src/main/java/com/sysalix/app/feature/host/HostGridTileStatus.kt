/*
 * Derives a guest tile's secondary text and its audio-off, speaking and waiting-for-video flags
 * from presence and media flags. Sleeping and paused suppress the other statuses, and
 * HostGuestPresencePolicy decides whether the guest counts as online.
 */
package com.sysalix.app.feature.host

import com.sysalix.app.ui.components.RemoteAudioOffStatusPolicy

/** Host Live Grid tile copy. */
object HostGridTileStatus {
    fun secondaryLine(
        paused: Boolean,
        cameraEnabled: Boolean,
        microphoneEnabled: Boolean,
        isOnline: Boolean,
        sleeping: Boolean = false,
        participantPresent: Boolean = false,
        trackAttached: Boolean = false,
    ): String? {
        if (sleeping) return "Sleep Mode"
        if (paused) return "Paused"
        if (HostGuestPresencePolicy.showOffline(
                isOnline,
                participantPresent,
                trackAttached,
            )
        ) {
            return "Offline"
        }
        // Camera and audio states are joined with " · ". Camera off with no audio label gives just
        // "Camera Off", and the result is null when neither state applies.
        return buildList {
            if (!cameraEnabled) add("Camera Off")
            RemoteAudioOffStatusPolicy.guestAudioOffLabel(microphoneEnabled)?.let { add(it) }
        }.takeIf { it.isNotEmpty() }?.joinToString(" · ")
    }

    /**
     * Blank or whitespace names fall back to "Guest", giving "Guest paused".
     */
    fun pausedHeadline(displayName: String): String =
        "${displayName.trim().ifBlank { "Guest" }} paused"

    fun showAudioOffIcon(
        paused: Boolean,
        microphoneEnabled: Boolean,
        isOnline: Boolean,
        sleeping: Boolean = false,
        participantPresent: Boolean = false,
        trackAttached: Boolean = false,
    ): Boolean =
        !sleeping &&
            HostGuestPresencePolicy.userFacingOnline(isOnline, participantPresent, trackAttached) &&
            !paused && !microphoneEnabled

    /**
     * Requires the mic to be enabled, which is the inverse of showAudioOffIcon's mic check, so the
     * two never both return true for the same inputs.
     */
    fun canShowSpeaking(
        paused: Boolean,
        microphoneEnabled: Boolean,
        isOnline: Boolean,
        speaking: Boolean,
        sleeping: Boolean = false,
        participantPresent: Boolean = false,
        trackAttached: Boolean = false,
    ): Boolean =
        !sleeping &&
            speaking &&
            HostGuestPresencePolicy.userFacingOnline(isOnline, participantPresent, trackAttached) &&
            !paused && microphoneEnabled

    /**
     * True only for a present, active guest with the camera on whose track is missing or not yet
     * bound to a renderer. rendererBound defaults to true, so omitting it checks the track alone.
     */
    fun waitingForVideo(
        paused: Boolean,
        cameraEnabled: Boolean,
        isOnline: Boolean,
        hasTrack: Boolean,
        sleeping: Boolean = false,
        participantPresent: Boolean = false,
        rendererBound: Boolean = true,
    ): Boolean =
        !sleeping &&
            HostGuestPresencePolicy.userFacingOnline(isOnline, participantPresent, hasTrack) &&
            !paused &&
            cameraEnabled &&
            (!hasTrack || !rendererBound)

    fun showSleepChrome(sleeping: Boolean): Boolean = sleeping
}
