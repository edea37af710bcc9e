/*
 * Bundles what a client needs to join a media room: connection details, its own identity and
 * publish permissions, session mode, host and guest details, and muting state. Unlike
 * MediaGuestRef, no field has a default.
 */
package com.sysalix.app.domain.model

data class MediaJoinInfo(
    val url: String,
    val token: String,
    val room: String,
    val identity: String,
    val role: DeviceRole,
    val memberId: String,
    val displayName: String,
    val cameraEnabled: Boolean,
    val microphoneEnabled: Boolean,
    val canPublishAudio: Boolean,
    val canPublishVideo: Boolean,
    val mode: SessionMode,
    val focusedMemberId: String?,
    val hostIdentity: String?,
    val hostDisplayName: String?,
    val guests: List<MediaGuestRef>,
    val emergencyMemberIds: List<String>,
    val audioMuted: Boolean,
    val videoDisabled: Boolean,
)
