/*
 * Carries one guest's identity, online state, device toggles and sleep settings as a single
 * immutable value.
 */
package com.sysalix.app.domain.model

/**
 * Fields with defaults may be omitted when constructing a tile.
 */
data class GuestTile(
  val memberId: String,
  val displayName: String,
  val deviceUid: String,
  /** Public guest ID, separate from [deviceUid]. */
  val publicId: String = "",
  val identity: String,
  val isOnline: Boolean,
  val lastSeenAgeSeconds: Int? = null,
  val cameraEnabled: Boolean,
  val microphoneEnabled: Boolean,
  val isEnabled: Boolean,
  val paused: Boolean = false,
  val sleeping: Boolean = false,
  val sleepKind: String? = null,
  val sleepSchedule: SleepScheduleConfig? = null,
)
