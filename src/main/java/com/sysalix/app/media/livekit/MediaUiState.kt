/*
 * Holds one immutable snapshot of a LiveKit media session for the UI: the connection phase and
 * retry timing, the remote host and guest video slots, the local video track, the grid or focused
 * layout, local camera and mic intent set against publish permissions and host restrictions, and
 * who is speaking.
 */
package com.sysalix.app.media.livekit

import io.livekit.android.room.track.VideoTrack

/**
 * The defaults describe an idle session with no room, no tracks and nothing published, while the
 * host camera and incoming host video start out enabled.
 */
data class MediaUiState(
    val phase: ConnectionPhase = ConnectionPhase.Idle,
    val errorMessage: String? = null,
    val roomReady: Boolean = false,
    val hostVideo: RemoteVideoSlot? = null,
    val hostVideoRenderGeneration: Int = 0,
    val guestVideos: List<RemoteVideoSlot> = emptyList(),
    val localVideoTrack: VideoTrack? = null,
    val hostIdentity: String? = null,
    val hostCameraEnabled: Boolean = true,
    val hostVideoIncomingEnabled: Boolean = true,
    val hostParticipantPresent: Boolean = false,
    val focusedMemberId: String? = null,
    val isGrid: Boolean = true,
    val localCameraDesired: Boolean = false,
    val localMicDesired: Boolean = false,
    val canPublishVideo: Boolean = false,
    val canPublishAudio: Boolean = false,
    val audioMutedByHostPolicy: Boolean = false,
    val videoDisabledByHostPolicy: Boolean = false,
    val audioMutedUntil: String? = null,
    val videoDisabledUntil: String? = null,
    val reconnectAttempt: Int = 0,
    val nextRetryInMs: Long = 0,
    val connectingStartedAtEpochMs: Long = 0,
    val lastPhaseChangeAtMs: Long = 0,
    val connectionReason: String = "",
    val sdkResuming: Boolean = false,
    val speakingIdentities: Set<String> = emptySet(),
    val hostEmergencyMicOverride: Boolean = false,
) {
    /**
     * This is true in every phase except Connected, including Idle, so a freshly defaulted state
     * already counts as interrupted.
     */
    val isInterrupted: Boolean
        get() = phase != ConnectionPhase.Connected
}
