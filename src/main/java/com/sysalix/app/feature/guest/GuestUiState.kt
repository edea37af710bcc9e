/*
 * Holds the guest screen's whole state as one immutable value: the device profile, media state,
 * camera and audio settings with their countdowns, pause flags, the host's send and receive flags,
 * call details, menu and drawer flags, volume and sleep mode. Every field has a default, so
 * GuestUiState() is a complete starting state, and as a data class it is changed through copy.
 */
package com.sysalix.app.feature.guest

import com.sysalix.app.domain.model.DeviceProfile
import com.sysalix.app.domain.model.IncomingHostCall
import com.sysalix.app.media.livekit.MediaUiState

/**
 * The camera and audio intents start true while cameraEnabled starts false, so wanting the camera
 * and having it on are kept apart. The countdowns, presets and call fields use null for none, and
 * the until and expiry times are held as plain strings.
 */
data class GuestUiState(
    val profile: DeviceProfile? = null,
    val media: MediaUiState = MediaUiState(),
    val cameraEnabled: Boolean = false,
    val cameraIntent: Boolean = true,
    val audioIntent: Boolean = true,
    val cameraRemainingSeconds: Int? = null,
    val audioRemainingSeconds: Int? = null,
    val cameraDisabledUntil: String? = null,
    val audioDisabledUntil: String? = null,
    val cameraOffPresetMinutes: Int? = null,
    val audioOffPresetMinutes: Int? = null,
    val paused: Boolean = false,
    val pauseRemainingSeconds: Int? = null,
    val hostPaused: Boolean = false,
    val remoteVideoAllowed: Boolean = true,
    /** Servermodell for hva vi tar imot fra host (kamera + mikrofon). */
    val hostVideoIncomingEnabled: Boolean = true,
    val hostCameraEnabled: Boolean = true,
    val hostAudioIncomingEnabled: Boolean = true,
    val hostReceivePrefsAvailable: Boolean = false,
    val hostMicrophoneEnabled: Boolean = true,
    val publicId: String = "",
    val incomingCall: IncomingHostCall? = null,
    val pendingCallId: String? = null,
    val pendingCallExpiresAt: String? = null,
    val canCallHost: Boolean = false,
    val banner: String? = null,
    val drawerOpen: Boolean = false,
    val cameraMenuOpen: Boolean = false,
    val audioMenuOpen: Boolean = false,
    val volumeExpanded: Boolean = false,
    val volume: Int = 0,
    val maxVolume: Int = 1,
    val advancedUnlocked: Boolean = false,
    val emergencyIncomingActive: Boolean = false,
    val sleepModeOn: Boolean = false,
    val sleepModeHint: String = "",
    val hostInPrivateConversation: Boolean = false,
)
