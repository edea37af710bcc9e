package com.sysalix.app.feature.host

import com.sysalix.app.domain.model.DeviceProfile
import com.sysalix.app.domain.model.EmergencyItem
import com.sysalix.app.domain.model.GuestTile
import com.sysalix.app.domain.model.HostEmergencyTransmission
import com.sysalix.app.domain.model.OutboundHostCall
import com.sysalix.app.domain.model.PendingCall
import com.sysalix.app.domain.model.SessionMode
import com.sysalix.app.media.livekit.MediaUiState

/**
 * Everything the host screen shows.
 */
data class HostUiState(
    val mode: SessionMode = SessionMode.GRID,
    val focusedMemberId: String? = null,
    val guests: List<GuestTile> = emptyList(),
    val pendingCalls: List<PendingCall> = emptyList(),
    /** Emergency items, kept separate from [pendingCalls]. */
    val emergencies: List<EmergencyItem> = emptyList(),

    /** The outbound call with a member, if any. */
    val outboundCall: OutboundHostCall? = null,

    /** The current emergency transmission; null when there is none. */
    val emergencyTransmission: HostEmergencyTransmission? = null,

    /** Whether the host's emergency transmission is live or starting. */
    val emergencyLive: Boolean = false,
    val emergencyStarting: Boolean = false,
    val emergencyScopeLabel: String? = null,
    val media: MediaUiState = MediaUiState(),

    /** Whether the host wants camera and audio on. */
    val cameraIntent: Boolean = true,
    val audioIntent: Boolean = true,
    val cameraRemainingSeconds: Int? = null,
    val audioRemainingSeconds: Int? = null,
    /** Time until which camera and audio stay off. */
    val cameraDisabledUntil: String? = null,
    val audioDisabledUntil: String? = null,
    /** Selected off durations in minutes. */
    val cameraOffPresetMinutes: Int? = null,
    val audioOffPresetMinutes: Int? = null,
    val paused: Boolean = false,
    val pauseRemainingSeconds: Int? = null,
    /** Time until which the pause lasts, when known. */
    val pauseUntilIso: String? = null,
    /** Whether remote video is allowed. */
    val remoteVideoAllowed: Boolean = true,

    val cameraMenuOpen: Boolean = false,
    val audioMenuOpen: Boolean = false,
    /** Whether the volume control is expanded. */
    val volumeExpanded: Boolean = false,

    val volume: Int = 0,
    val maxVolume: Int = 1,

    val banner: String? = null,

    val profile: DeviceProfile? = null,
    val publicId: String = "",

    val drawerOpen: Boolean = false,
    val advancedUnlocked: Boolean = false,

    /** Whether sleep mode is on, with a hint text for it. */
    val sleepModeOn: Boolean = false,
    val sleepModeHint: String = "",
)
