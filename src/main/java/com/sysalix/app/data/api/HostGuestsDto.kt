/*
 * Decodes a JSON snapshot of a host's guest view: guest tiles, pending and outbound calls, host
 * emergency call and transmission, emergency lists, and audio and video mute state. @SerialName
 * maps the snake_case keys to the properties. Every property has a default, so a key missing from
 * the payload takes that default instead of failing decoding.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because ok defaults to true, a payload without "ok" reads as success. generatedAtMs becomes 0
 * when its key is absent. hostShouldPublishVideo is a nullable Boolean, so an absent value (null)
 * stays distinct from an explicit false.
 */
@Serializable
data class HostGuestsDto(
    val ok: Boolean = true,
    val error: String? = null,
    val mode: String? = null,
    @SerialName("focused_member_id") val focusedMemberId: String? = null,
    val guests: List<HostGuestTileDto> = emptyList(),
    @SerialName("pending_calls") val pendingCalls: List<PendingCallDto> = emptyList(),
    @SerialName("outbound_call") val outboundCall: OutboundCallDto? = null,
    @SerialName("host_emergency_call") val hostEmergencyCall: HostEmergencyCallDto? = null,
    @SerialName("host_emergency_transmission") val hostEmergencyTransmission: HostEmergencyTransmissionDto? = null,
    val emergencies: List<EmergencyDto> = emptyList(),
    @SerialName("emergency_member_ids") val emergencyMemberIds: List<String> = emptyList(),
    @SerialName("audio_muted") val audioMuted: Boolean = false,
    @SerialName("audio_muted_until") val audioMutedUntil: String? = null,
    @SerialName("video_disabled") val videoDisabled: Boolean = false,
    @SerialName("video_disabled_until") val videoDisabledUntil: String? = null,
    @SerialName("host_should_publish_video") val hostShouldPublishVideo: Boolean? = null,
    @SerialName("emergency_video_override_active") val emergencyVideoOverrideActive: Boolean = false,
    @SerialName("generated_at_ms") val generatedAtMs: Long = 0,
)
