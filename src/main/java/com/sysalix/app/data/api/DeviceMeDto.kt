/*
 * Holds one JSON response as an immutable Kotlin value, decoded with kotlinx.serialization. The
 * response covers device identity, enablement, kiosk state, camera and audio switches with their
 * timers and presets, pause state, incoming host media flags, network and member data, and an
 * update offer. @SerialName maps the snake_case keys to camelCase properties, and nested objects
 * decode into the other DTO types referenced here.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a body missing any key still decodes. For example,
 * {"ok":false,"error":"e"} yields deviceId null, isEnabled true, kioskEnabled false and
 * cameraIntent true. Most flags default to false, but ok, isEnabled, cameraIntent, audioIntent,
 * remoteVideoAllowed and hostVideoIncomingEffective default to true. hostVideoIncomingEnabled and
 * hostAudioIncomingEnabled are nullable Booleans, so an absent key stays distinguishable from an
 * explicit false.
 */
@Serializable
data class DeviceMeDto(
    val ok: Boolean = true,
    val error: String? = null,
    @SerialName("device_id") val deviceId: String? = null,
    @SerialName("device_uid") val deviceUid: String? = null,
    @SerialName("public_id") val publicId: String = "",
    @SerialName("display_name") val displayName: String? = null,
    val role: String? = null,
    @SerialName("is_enabled") val isEnabled: Boolean = true,
    @SerialName("provisioning_status") val provisioningStatus: String? = null,
    @SerialName("kiosk_enabled") val kioskEnabled: Boolean = false,
    @SerialName("kiosk_device_owner_reported") val kioskDeviceOwnerReported: Boolean = false,
    @SerialName("kiosk_lock_task_active") val kioskLockTaskActive: Boolean = false,
    @SerialName("kiosk_maintenance_active") val kioskMaintenanceActive: Boolean = false,
    @SerialName("kiosk_last_reported_at") val kioskLastReportedAt: String? = null,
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
    @SerialName("remote_video_allowed") val remoteVideoAllowed: Boolean = true,
    @SerialName("host_video_incoming_enabled") val hostVideoIncomingEnabled: Boolean? = null,
    @SerialName("host_video_incoming_effective") val hostVideoIncomingEffective: Boolean = true,
    @SerialName("host_audio_incoming_enabled") val hostAudioIncomingEnabled: Boolean? = null,
    val api: ApiContractDto? = null,
    @SerialName("host_emergency_incoming_audio_override") val hostEmergencyIncomingAudioOverride: Boolean = false,
    @SerialName("network_name") val networkName: String? = null,
    @SerialName("network_public_id") val networkPublicId: String? = null,
    @SerialName("device_public_id") val devicePublicId: String? = null,
    val network: NetworkDto? = null,
    val member: MemberDto? = null,
    @SerialName("host_configured") val hostConfigured: Boolean = false,
    @SerialName("host_display_name") val hostDisplayName: String? = null,
    @SerialName("android_update") val androidUpdate: AndroidUpdateOfferDto? = null
)
