/*
 * Decides which surface the guest screen shows for the host's video by passing nine flags straight
 * to GuestHostVideoPolicy.
 */
package com.sysalix.app.feature.guest

import com.sysalix.app.ui.components.CameraOffStatePolicy

object GuestScreenPolicy {
    /**
     * All arguments are Boolean and passed by position, so their order must match
     * GuestHostVideoPolicy.surface exactly or flags are silently swapped.
     */
    fun remoteSurface(
        fullBleedOffline: Boolean,
        localPaused: Boolean,
        hostPaused: Boolean,
        localCameraOff: Boolean,
        hostCameraEnabled: Boolean,
        hostVideoIncomingEnabled: Boolean,
        emergencyIncoming: Boolean,
        hostParticipantPresent: Boolean,
        hostVideoTrackPresent: Boolean,
    ): CameraOffStatePolicy.GuestSurface =
        GuestHostVideoPolicy.surface(
            fullBleedOffline,
            localPaused,
            hostPaused,
            localCameraOff,
            hostCameraEnabled,
            hostVideoIncomingEnabled,
            emergencyIncoming,
            hostParticipantPresent,
            hostVideoTrackPresent,
        )
}
