/*
 * Models one media token response as a kotlinx-serializable value, mapping the snake_case JSON
 * keys named in `@SerialName` onto camelCase properties.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When a key is absent from the JSON, decoding uses the property's default. `ok` and `configured`
 * default to true, so a response without them reads as successful. Every camera, microphone,
 * publish, mute and disable flag defaults to false. The nullable strings default to null and both
 * lists default to empty.
 */
@Serializable data class MediaTokenDto(
    val ok: Boolean = true,
    val configured: Boolean = true,
    val error: String? = null,
    val url: String? = null,
    val token: String? = null,
    val room: String? = null,
    val identity: String? = null,
    val role: String? = null,
    @SerialName("member_id") val memberId: String? = null,
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("camera_enabled") val cameraEnabled: Boolean = false,
    @SerialName("microphone_enabled") val microphoneEnabled: Boolean = false,
    @SerialName("can_publish_audio") val canPublishAudio: Boolean = false,
    @SerialName("can_publish_video") val canPublishVideo: Boolean = false,
    val mode: String? = null,
    @SerialName("focused_member_id") val focusedMemberId: String? = null,
    @SerialName("host_identity") val hostIdentity: String? = null,
    @SerialName("host_display_name") val hostDisplayName: String? = null,
    val guests: List<MediaGuestDto> = emptyList(),
    @SerialName("emergency_member_ids") val emergencyMemberIds: List<String> = emptyList(),
    @SerialName("audio_muted") val audioMuted: Boolean = false,
    @SerialName("video_disabled") val videoDisabled: Boolean = false,
)
