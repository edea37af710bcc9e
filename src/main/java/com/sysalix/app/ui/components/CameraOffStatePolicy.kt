package com.sysalix.app.ui.components

/**
 * SysaLix camera-off states for the Guest screen and the Host guest tile, plus the copy shown
 * for them.
 */
object CameraOffStatePolicy {

    /** Guest screen surface inside the WebRTC pane. */
    enum class GuestSurface {
        OFFLINE,
        LOCAL_PAUSE,
        HOST_PAUSE,
        LOCAL_CAMERA_OFF,
        HOST_CAMERA_OFF,
        HOST_VIDEO_OFF_HERE,
        WAITING_FOR_HOST,
        CONNECTING,
        VIDEO,
    }

    /** Host guest-tile surface inside the WebRTC pane. */
    enum class HostSurface {
        OFFLINE,
        PAUSE,
        LOCAL_CAMERA_OFF,
        GUEST_VIDEO,
    }

    /** Delegates to [RemoteMediaStatusPolicy]. */
    fun guestSurface(
        offline: Boolean,
        localPaused: Boolean,
        hostPaused: Boolean,
        localCameraOff: Boolean,
        hostCameraEnabled: Boolean,
        hostVideoIncomingEnabled: Boolean = true,
        emergencyIncoming: Boolean = false,
        hostParticipantPresent: Boolean = true,
        hostVideoTrackPresent: Boolean = true,
    ): GuestSurface = RemoteMediaStatusPolicy.guestSurface(
        fullBleedOffline = offline,
        localPaused = localPaused,
        hostPaused = hostPaused,
        localCameraOff = localCameraOff,
        hostCameraEnabled = hostCameraEnabled,
        hostVideoIncomingEnabled = hostVideoIncomingEnabled,
        emergencyIncoming = emergencyIncoming,
        hostParticipantPresent = hostParticipantPresent,
        hostVideoTrackPresent = hostVideoTrackPresent,
    )

    /**
     * Branch order sets priority: when offline and paused are both true, PAUSE wins, and local
     * camera off shows only when neither applies.
     */
    fun hostSurface(
        offline: Boolean,
        paused: Boolean,
        localCameraOff: Boolean,
    ): HostSurface = when {
        offline && !paused -> HostSurface.OFFLINE
        paused -> HostSurface.PAUSE
        localCameraOff -> HostSurface.LOCAL_CAMERA_OFF
        else -> HostSurface.GUEST_VIDEO
    }

    /**
     * Only the camera-off surfaces carry copy; null means the surface shows no text.
     */
    fun guestCopy(surface: GuestSurface): String? = when (surface) {
        GuestSurface.LOCAL_CAMERA_OFF -> "Camera Off"
        GuestSurface.HOST_CAMERA_OFF -> "Host's camera is off"
        GuestSurface.HOST_VIDEO_OFF_HERE ->
            "Host video off on this tablet"
        else -> null
    }

    /**
     * The Host tile text is built from the guest's display name.
     */
    fun hostGuestTileCopy(displayName: String): String =
        CameraOffCopy.guestCameraOff(displayName)

    /**
     * True when remote video is no longer wanted but a renderer is still bound, so the last
     * decoded frame should be cleared.
     */
    fun clearLastFrameWhenRemoteCameraOff(wantRemoteVideo: Boolean, rendererBound: Boolean): Boolean =
        !wantRemoteVideo && rendererBound

    /** A muted remote publication's track is dropped. */
    fun dropMutedRemoteTrack(publicationMuted: Boolean): Boolean = publicationMuted
}
