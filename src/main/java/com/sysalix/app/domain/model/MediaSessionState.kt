/*
 * Holds one immutable snapshot of a device's media session, combining its own camera and
 * microphone flags, host-side settings, emergency state, pending calls and queued commands.
 */
package com.sysalix.app.domain.model

/**
 * Being a data class, it compares by every constructor field, so two snapshots that differ in any
 * field, generatedAtEpochMs included, are unequal; since every field is a val, a change means a
 * new instance, usually made with copy. Fields without defaults, including the nullable
 * focusedMemberId, hostIdentity, hostDisplayName and incomingHostCall, must be passed explicitly
 * even when they are null. The Until and ExpiresAt times are kept as unparsed strings.
 * canCallHost, canEmergencyOverride and kioskEnabled are nullable, so null is a third value
 * distinct from false.
 */
data class MediaSessionState(
    val role: DeviceRole,
    val memberId: String,
    val cameraEnabled: Boolean,
    val microphoneEnabled: Boolean,
    val cameraIntent: Boolean = true,
    val audioIntent: Boolean = true,
    val cameraOffRemainingSeconds: Int? = null,
    val audioOffRemainingSeconds: Int? = null,
    val cameraDisabledUntil: String? = null,
    val audioDisabledUntil: String? = null,
    val cameraOffPresetMinutes: Int? = null,
    val audioOffPresetMinutes: Int? = null,
    val paused: Boolean = false,
    val pauseRemainingSeconds: Int? = null,
    val hostPaused: Boolean = false,
    val hostCameraEnabled: Boolean = true,
    val hostMicrophoneEnabled: Boolean = true,
    val remoteVideoAllowed: Boolean = true,
    val hostVideoIncomingEnabled: Boolean = true,
    val hostVideoIncomingEffective: Boolean = true,
    val hostAudioIncomingEnabled: Boolean = true,
    val hostEmergencyIncomingAudioOverride: Boolean = false,
    val audioIncomingEffective: Boolean = true,
    val guestEmergencyAvailable: Boolean = false,
    val publicId: String = "",
    val mode: SessionMode,
    val focusedMemberId: String?,
    val isGrid: Boolean,
    val hostIdentity: String?,
    val hostDisplayName: String?,
    val audioMuted: Boolean,
    val videoDisabled: Boolean,
    val emergencyMemberIds: List<String>,
    val guests: List<MediaGuestRef>,
    val incomingHostCall: IncomingHostCall?,
    val pendingCallId: String? = null,
    val pendingCallExpiresAt: String? = null,
    val hostShouldPublishVideo: Boolean = true,
    val emergencyVideoOverrideActive: Boolean = false,
    val emergencyActive: Boolean = false,
    val canCallHost: Boolean? = null,
    val canEmergencyOverride: Boolean? = null,
    val incomingHostEmergencyCall: HostEmergencyCall? = null,
    val hostEmergencyCall: HostEmergencyCall? = null,
    val hostEmergencyTransmission: HostEmergencyTransmission? = null,
    val sleepSchedule: SleepScheduleConfig? = null,
    val generatedAtEpochMs: Long = 0L,
    val kioskEnabled: Boolean? = null,
    val pendingCommands: List<PendingDeviceCommand> = emptyList()
)
