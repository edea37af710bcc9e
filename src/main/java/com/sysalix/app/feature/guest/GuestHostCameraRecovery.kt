package com.sysalix.app.feature.guest

import com.sysalix.app.ui.components.CameraOffStatePolicy
import com.sysalix.app.ui.components.RemoteMediaStatusPolicy

/**
 * Thin host-camera helpers that forward to the media and surface policies, so callers pass only
 * host-side state.
 */
object GuestHostCameraRecovery {
    /**
     * Only host-side state is required. Defaults assume the local side is neither paused nor
     * camera-off, not offline or in an emergency, and wants host video.
     */
    fun surface(
        hostPaused: Boolean,
        hostCameraEnabled: Boolean,
        hostParticipantPresent: Boolean,
        hostVideoTrackPresent: Boolean,
        localPaused: Boolean = false,
        localCameraOff: Boolean = false,
        fullBleedOffline: Boolean = false,
        emergencyIncoming: Boolean = false,
        hostVideoIncomingEnabled: Boolean = true,
    ): CameraOffStatePolicy.GuestSurface =
        GuestHostVideoPolicy.surface(
            hostPaused = hostPaused,
            hostCameraEnabled = hostCameraEnabled,
            hostParticipantPresent = hostParticipantPresent,
            hostVideoTrackPresent = hostVideoTrackPresent,
            localPaused = localPaused,
            localCameraOff = localCameraOff,
            fullBleedOffline = fullBleedOffline,
            emergencyIncoming = emergencyIncoming,
            hostVideoIncomingEnabled = hostVideoIncomingEnabled,
        )

    /**
     * Passes the result through unchanged, including null.
     */
    fun hostCameraFromTrackEvent(): Boolean? = RemoteMediaStatusPolicy.cameraEnabledFromTrackEvent()

    /**
     * True only when connecting video is refused and the surface, with all local-state defaults,
     * resolves to HOST_CAMERA_OFF. Both must agree.
     */
    fun hostCameraOffIsNeverConnecting(
        hostCameraEnabled: Boolean,
        hostParticipantPresent: Boolean,
        hostVideoTrackPresent: Boolean,
        hostPaused: Boolean = false,
    ): Boolean =
        RemoteMediaStatusPolicy.connectingVideoAllowed(
            hostCameraEnabled = hostCameraEnabled,
            hostPaused = hostPaused,
            hostParticipantPresent = hostParticipantPresent,
            hostVideoTrackPresent = hostVideoTrackPresent,
        ) == false &&
            surface(
                hostPaused = hostPaused,
                hostCameraEnabled = hostCameraEnabled,
                hostParticipantPresent = hostParticipantPresent,
                hostVideoTrackPresent = hostVideoTrackPresent,
            ) == CameraOffStatePolicy.GuestSurface.HOST_CAMERA_OFF

    /**
     * The host still publishes, but the poll saw a different video track SID than the previous one:
     * the host's video publication was replaced. Only true when both SIDs are known and differ.
     */
    fun publicationReplaced(
        previousSid: String?,
        nextSid: String?,
    ): Boolean =
        !nextSid.isNullOrBlank() &&
            !previousSid.isNullOrBlank() &&
            previousSid != nextSid

    /**
     * Whether a changed publication SID must force the host video re-attached right away, as opposed
     * to a replacement the room has already subscribed to ([trackReady]).
     */
    fun shouldRebindReplacedPublication(
        previousSid: String?,
        nextSid: String?,
        hostCameraEnabled: Boolean,
        trackReady: Boolean,
        hostVideoIncomingEnabled: Boolean = true,
    ): Boolean =
        hostVideoIncomingEnabled &&
            hostCameraEnabled &&
            publicationReplaced(previousSid, nextSid) &&
            !trackReady

    /**
     * Returns the backend flag unchanged.
     */
    fun hostCameraFromBackend(hostCameraEnabled: Boolean): Boolean = hostCameraEnabled

    /**
     * The paused signal is carried separately from the camera-enabled flag, so a paused host never
     * triggers a rebuild even while its camera stays enabled.
     */
    fun needsSnapshotRebuild(
        hostPresent: Boolean,
        hostCameraEnabled: Boolean,
        publicationPresent: Boolean,
        trackReady: Boolean,
        hostPaused: Boolean = false,
        hostVideoIncomingEnabled: Boolean = true,
        remoteVideoAllowed: Boolean = true,
    ): Boolean =
        hostVideoIncomingEnabled &&
            remoteVideoAllowed &&
            hostPresent &&
            hostCameraEnabled &&
            !hostPaused &&
            publicationPresent &&
            !trackReady

    /**
     * Fires only on the off-to-on edge. A camera that stays on returns false, so the attach runs
     * once per transition.
     */
    fun needsVideoAttachAfterHostCameraOn(
        previousHostCameraEnabled: Boolean,
        nextHostCameraEnabled: Boolean,
    ): Boolean = !previousHostCameraEnabled && nextHostCameraEnabled
}
