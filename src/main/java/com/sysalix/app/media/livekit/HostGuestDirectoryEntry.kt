package com.sysalix.app.media.livekit

/** Host-side guest roster row. */
data class HostGuestDirectoryEntry(
    val identity: String,
    val memberId: String?,
    val displayName: String?,
    val cameraEnabled: Boolean = true,
    val paused: Boolean = false,
    val sleeping: Boolean = false,
)
