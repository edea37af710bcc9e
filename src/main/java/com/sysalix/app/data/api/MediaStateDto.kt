/*
 * Holds one media-state response decoded with kotlinx.serialization, mapping snake_case JSON keys
 * through @SerialName onto camelCase properties. Every property has a default, so a response that
 * omits any key still decodes into a complete object. Nested objects and lists are decoded into
 * the other DTO types named here. The "until" timestamps stay as raw strings and are not parsed
 * into time values here, while the remaining-time counters are whole seconds.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults differ by field. The intent flags, the host_* enabled flags, remote_video_allowed and
 * is_grid default to true. Most other flags default to false, and ok also defaults to true. For
 * example, decoding {"camera_enabled": true} gives cameraEnabled = true, ok = true, cameraIntent =
 * true, microphoneEnabled = false and an empty guests list. hostShouldPublishVideo, canCallHost,
 * canEmergencyOverride and kioskEnabled are nullable Booleans defaulting to null, so callers can
 * tell a missing key apart from an explicit false. generatedAtMs is a Long, defaulting to 0 when
 * absent, which keeps millisecond values beyond the Int range.
 */
@Serializable
data class MediaStateDto(
    val ok: Boolean = true,
    val error: String? = null,
    val role: String? = null,
    @SerialName("member_id") val memberId: String? = null,
    @SerialName("camera_enabled") val cameraEnabled: Boolean = false,
    @SerialName("microphone_enabled") val microphoneEnabled: Boolean = false,
    @SerialName("camera_intent") val cameraIntent: Boolean = true,
    @SerialName("audio_intent") val audioIntent: Boolean = true,
    @SerialName("camera_off_remaining_seconds") val cameraOffRemainingSeconds: Int? = null,
    @SerialName("audio_off_remaining_seconds") val audioOffRemainingSeconds: Int? = null,
    @SerialName("camera_disabled_until") val cameraDisabledUntil: String? = null,
    @SerialName("audio_disabled_until") val audioDisabledUntil: String? = null,
    @SerialName("camera_off_preset_minutes") val cameraOffPresetMinutes: Int? = null,
    @SerialName("audio_off_preset_minutes") val audioOffPresetMinutes: Int? = null,
    val paused: Boolean = false,
    @SerialName("pause_remaining_seconds") val pauseRemainingSeconds: Int? = null,
    @SerialName("host_paused") val hostPaused: Boolean = false,
    @SerialName("host_camera_enabled") val hostCameraEnabled: Boolean = true,
    @SerialName("host_microphone_enabled") val hostMicrophoneEnabled: Boolean = true,
    @SerialName("remote_video_allowed") val remoteVideoAllowed: Boolean = true,
    @SerialName("host_video_incoming_enabled") val hostVideoIncomingEnabled: Boolean = true,
    @SerialName("host_video_incoming_effective") val hostVideoIncomingEffective: Boolean = true,
    @SerialName("host_audio_incoming_enabled") val hostAudioIncomingEnabled: Boolean = true,
    @SerialName("host_emergency_incoming_audio_override") val hostEmergencyIncomingAudioOverride: Boolean = false,
    @SerialName("audio_incoming_effective") val audioIncomingEffective: Boolean = true,
    @SerialName("guest_emergency_available") val guestEmergencyAvailable: Boolean = false,
    @SerialName("public_id") val publicId: String = "",
    val mode: String? = null,
    @SerialName("focused_member_id") val focusedMemberId: String? = null,
    @SerialName("is_grid") val isGrid: Boolean = true,
    @SerialName("host_identity") val hostIdentity: String? = null,
    @SerialName("host_display_name") val hostDisplayName: String? = null,
    @SerialName("audio_muted") val audioMuted: Boolean = false,
    @SerialName("audio_muted_until") val audioMutedUntil: String? = null,
    @SerialName("video_disabled") val videoDisabled: Boolean = false,
    @SerialName("video_disabled_until") val videoDisabledUntil: String? = null,
    @SerialName("host_should_publish_video") val hostShouldPublishVideo: Boolean? = null,
    @SerialName("emergency_video_override_active") val emergencyVideoOverrideActive: Boolean = false,
    @SerialName("emergency_member_ids") val emergencyMemberIds: List<String> = emptyList(),
    val guests: List<MediaGuestDto> = emptyList(),
    @SerialName("incoming_host_call") val incomingHostCall: IncomingHostCallDto? = null,
    @SerialName("pending_call") val pendingCall: PendingCallIdDto? = null,
    @SerialName("outbound_call") val outboundCall: OutboundCallDto? = null,
    @SerialName("pending_calls") val pendingCalls: List<PendingCallDto> = emptyList(),
    @SerialName("emergency_active") val emergencyActive: Boolean = false,
    @SerialName("can_call_host") val canCallHost: Boolean? = null,
    @SerialName("can_emergency_override") val canEmergencyOverride: Boolean? = null,
    @SerialName("incoming_host_emergency_call") val incomingHostEmergencyCall: HostEmergencyCallDto? = null,
    @SerialName("host_emergency_call") val hostEmergencyCall: HostEmergencyCallDto? = null,
    @SerialName("host_emergency_transmission") val hostEmergencyTransmission: HostEmergencyTransmissionDto? = null,
    @SerialName("sleep_schedule") val sleepSchedule: SleepScheduleDto? = null,
    @SerialName("generated_at_ms") val generatedAtMs: Long = 0L,
    @SerialName("kiosk_enabled") val kioskEnabled: Boolean? = null,
    @SerialName("pending_commands") val pendingCommands: List<DeviceCommandDto> = emptyList(),
)
