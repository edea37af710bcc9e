/*
 * Holds the decoded heartbeat reply, mapping snake_case JSON keys to properties; because every
 * property has a default, absent keys decode as these defaults.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A reply without an ok key reads as successful, while online, camera and microphone flags read as
 * false.
 */
@Serializable
data class HeartbeatResponseDto(
    val ok: Boolean = true,
    val error: String? = null,
    @SerialName("device_id") val deviceId: String? = null,
    @SerialName("is_online") val isOnline: Boolean = false,
    @SerialName("camera_enabled") val cameraEnabled: Boolean = false,
    @SerialName("microphone_enabled") val microphoneEnabled: Boolean = false,
    @SerialName("pending_commands") val pendingCommands: List<DeviceCommandDto> = emptyList(),
    @SerialName("android_update") val androidUpdate: AndroidUpdateOfferDto? = null,
)
