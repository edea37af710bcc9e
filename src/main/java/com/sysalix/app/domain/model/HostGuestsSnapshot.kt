/*
 * Bundles the host's session state into one immutable value: mode, focused member, guest tiles,
 * pending calls, emergencies, media flags, and optional emergency call or transmission data.
 */
package com.sysalix.app.domain.model

/**
 * Only the first seven fields are required; omitted ones give no outbound or emergency data,
 * hostShouldPublishVideo true and generatedAtEpochMs 0.
 */
data class HostGuestsSnapshot(
    val mode: SessionMode,
    val focusedMemberId: String?,
    val guests: List<GuestTile>,
    val pendingCalls: List<PendingCall>,
    val emergencies: List<EmergencyItem>,
    val audioMuted: Boolean,
    val videoDisabled: Boolean,
    val outboundCall: OutboundHostCall? = null,
    /** Member IDs that have emergencies. */
    val emergencyMemberIds: List<String> = emptyList(),
    val audioMutedUntil: String? = null,
    val videoDisabledUntil: String? = null,
    /** Host-initiated emergency call, if any. */
    val hostEmergencyCall: HostEmergencyCall? = null,
    val hostEmergencyTransmission: HostEmergencyTransmission? = null,
    val hostShouldPublishVideo: Boolean = true,
    val emergencyVideoOverrideActive: Boolean = false,
    val generatedAtEpochMs: Long = 0L,
)
