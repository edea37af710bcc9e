/*
 * Immutable state for one remote video tile: identity, optional names and track, media and
 * presence flags; rendererBound defaults to true.
 */
package com.sysalix.app.media.livekit

import io.livekit.android.room.track.VideoTrack

data class RemoteVideoSlot(
    val identity: String,
    val memberId: String?,
    val displayName: String?,
    val videoTrack: VideoTrack?,
    val hasVideo: Boolean,
    val cameraEnabled: Boolean,
    val microphoneEnabled: Boolean,
    val isOnline: Boolean,
    val rendererBound: Boolean = true,
)
