package com.sysalix.app.ui.components

object RemoteMediaStatusPolicy {

    /** Canonical guest surface for a remote host tile (priority order). */
    fun guestSurface(
        fullBleedOffline: Boolean,
        localPaused: Boolean,
        hostPaused: Boolean,
        localCameraOff: Boolean,
        hostCameraEnabled: Boolean,
        hostVideoIncomingEnabled: Boolean = true,
        emergencyIncoming: Boolean = false,
        hostParticipantPresent: Boolean = true,
        hostVideoTrackPresent: Boolean = true,
    ): CameraOffStatePolicy.GuestSurface = when {
        // Branch order is the priority and the first match wins. A local pause outranks offline.
        fullBleedOffline && !localPaused -> CameraOffStatePolicy.GuestSurface.OFFLINE
        localPaused -> CameraOffStatePolicy.GuestSurface.LOCAL_PAUSE
        hostPaused -> CameraOffStatePolicy.GuestSurface.HOST_PAUSE
        // An incoming emergency skips camera-off so its stream can still connect.
        !hostCameraEnabled && !emergencyIncoming ->
            CameraOffStatePolicy.GuestSurface.HOST_CAMERA_OFF
        !hostVideoIncomingEnabled ->
            CameraOffStatePolicy.GuestSurface.HOST_VIDEO_OFF_HERE
        !hostParticipantPresent ->
            CameraOffStatePolicy.GuestSurface.WAITING_FOR_HOST
        // Reached only when nothing is paused, incoming video is on and the host is present.
        // CONNECTING then means the video track is missing.
        connectingVideoAllowed(
            hostCameraEnabled = hostCameraEnabled,
            hostPaused = hostPaused,
            hostParticipantPresent = hostParticipantPresent,
            hostVideoTrackPresent = hostVideoTrackPresent,
            hostVideoIncomingEnabled = hostVideoIncomingEnabled,
            emergencyIncoming = emergencyIncoming,
        ) -> CameraOffStatePolicy.GuestSurface.CONNECTING
        else -> CameraOffStatePolicy.GuestSurface.VIDEO
    }

    /**
     * True only while the host is present but its video track has not arrived yet.
     * False while paused, when incoming video is off, or when the host camera is off outside an emergency.
     */
    fun connectingVideoAllowed(
        hostCameraEnabled: Boolean,
        hostPaused: Boolean,
        hostParticipantPresent: Boolean,
        hostVideoTrackPresent: Boolean,
        localPaused: Boolean = false,
        localCameraOff: Boolean = false,
        hostVideoIncomingEnabled: Boolean = true,
        emergencyIncoming: Boolean = false,
    ): Boolean = when {
        // Pause outranks every other rule, as in guestSurface.
        localPaused || hostPaused -> false
        !hostVideoIncomingEnabled -> false
        // An emergency stream may connect even while the host camera is off.
        !hostCameraEnabled && !emergencyIncoming -> false
        // An absent host is shown as waiting in guestSurface, never as connecting.
        !hostParticipantPresent -> false
        else -> !hostVideoTrackPresent
    }

    /** Track events never yield a camera state; always null. */
    fun cameraEnabledFromTrackEvent(): Boolean? = null

    /** Camera off with the host still present is not host absence. */
    fun hostCameraOffIsNotHostAbsence(hostCameraEnabled: Boolean, hostParticipantPresent: Boolean): Boolean =
        !hostCameraEnabled && hostParticipantPresent
}
