/*
 * Turns a tile's video pipeline flags into one reason the Host grid is still waiting for camera
 * video, then into a log label. classify checks guest states first (sleep, pause, camera,
 * offline), then each connection stage from room down to first frame, and returns the first check
 * that fails.
 */
package com.sysalix.app.feature.host

/** Internal camera precedence for Host grid connecting — analytics/logs only, not user copy. */
object HostConnectingVideoReason {
    enum class Kind {
        NotWaiting,
        Offline,
        Sleeping,
        Paused,
        CameraOff,
        RoomMissing,
        RoomNotConnected,
        ParticipantAbsent,
        NoPublication,
        NotSubscribed,
        SubscribedTrackNull,
        TrackUnbound,
        WaitingFirstFrame,
    }

    /**
     * The order of checks is the precedence: sleeping outranks paused, which outranks camera off,
     * so sleeping=true with paused=true gives Sleeping. Omitted defaults pass their checks, so a
     * caller giving only the seven required flags never gets Sleeping, Paused, CameraOff, Offline,
     * TrackUnbound or WaitingFirstFrame.
     */
    fun classify(
        waitingForVideo: Boolean,
        roomPresent: Boolean,
        roomConnected: Boolean,
        participantPresent: Boolean,
        publicationPresent: Boolean,
        subscribed: Boolean,
        trackAttached: Boolean,
        rendererBound: Boolean = true,
        awaitingFirstFrame: Boolean = false,
        sleeping: Boolean = false,
        paused: Boolean = false,
        cameraEnabled: Boolean = true,
        isOnline: Boolean = true,
    ): Kind {
        if (sleeping) return Kind.Sleeping
        if (paused) return Kind.Paused
        if (!cameraEnabled) return Kind.CameraOff
        // Offline needs all three signals absent. A guest flagged offline who still has a
        // participant or an attached track falls through to the later checks, and Offline outranks
        // NotWaiting.
        if (!isOnline && !participantPresent && !trackAttached) return Kind.Offline
        if (!waitingForVideo) return Kind.NotWaiting
        if (!roomPresent) return Kind.RoomMissing
        if (!roomConnected) return Kind.RoomNotConnected
        if (!participantPresent) return Kind.ParticipantAbsent
        if (!publicationPresent) return Kind.NoPublication
        if (!subscribed) return Kind.NotSubscribed
        if (!trackAttached) return Kind.SubscribedTrackNull
        if (!rendererBound) return Kind.TrackUnbound
        if (awaitingFirstFrame && firstFrameSignalAvailable()) return Kind.WaitingFirstFrame
        // Every stage is satisfied and no first frame is pending, so the tile counts as not
        // waiting.
        return Kind.NotWaiting
    }

    /**
     * RoomMissing and RoomNotConnected share "room_connecting", so logs cannot tell them apart.
     * The when is exhaustive, so adding a Kind requires a new label here.
     */
    fun logLabel(kind: Kind): String =
        when (kind) {
            Kind.NotWaiting -> "not_waiting"
            Kind.Offline -> "offline"
            Kind.Sleeping -> "sleeping"
            Kind.Paused -> "paused"
            Kind.CameraOff -> "camera_off"
            Kind.RoomMissing -> "room_connecting"
            Kind.RoomNotConnected -> "room_connecting"
            Kind.ParticipantAbsent -> "participant_missing"
            Kind.NoPublication -> "publication_missing"
            Kind.NotSubscribed -> "subscription_pending"
            Kind.SubscribedTrackNull -> "track_missing"
            Kind.TrackUnbound -> "renderer_binding"
            Kind.WaitingFirstFrame -> "waiting_first_frame"
        }

    fun firstFrameSignalAvailable(): Boolean = true
}
