/*
 * Holds one member and device entry decoded from JSON, with snake_case keys mapped to Kotlin
 * properties through kotlinx.serialization.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only memberId, displayName, deviceUid and identity have no default, so decoding fails if any of
 * them is missing. Every other key may be left out: a payload without is_enabled gives isEnabled =
 * true.
 */
@Serializable
data class HostGuestTileDto(
  @SerialName("member_id") val memberId: String,
  @SerialName("display_name") val displayName: String,
  @SerialName("device_uid") val deviceUid: String,
  @SerialName("public_id") val publicId: String = "",
  val identity: String,
  @SerialName("is_online") val isOnline: Boolean = false,
  @SerialName("last_seen_age_seconds") val lastSeenAgeSeconds: Int? = null,
  @SerialName("camera_enabled") val cameraEnabled: Boolean = false,
  @SerialName("microphone_enabled") val microphoneEnabled: Boolean = false,
  @SerialName("is_enabled") val isEnabled: Boolean = true,
  val paused: Boolean = false,
  val sleeping: Boolean = false,
  @SerialName("sleep_kind") val sleepKind: String? = null,
  @SerialName("sleep_schedule") val sleepSchedule: SleepScheduleDto? = null,
)
