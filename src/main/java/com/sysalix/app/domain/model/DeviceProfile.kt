package com.sysalix.app.domain.model

import com.sysalix.app.update.AppUpdatePolicy

/**
 * Geraete-Profil inkl. Pausen-Status, [cameraDisabledUntil]/[audioDisabledUntil],
 * Preset-Minuten je Geraet, Geraete-Intent, Emergency-SOS sowie Kiosk-Sperre.
 */
data class DeviceProfile(
    val deviceId: String,
    val deviceUid: String,
    val publicId: String,
    val displayName: String,
    val role: DeviceRole,
    val isEnabled: Boolean,
    val provisioningStatus: String?,
    val cameraEnabled: Boolean,
    val microphoneEnabled: Boolean,
    /** Gespeicherter Wunsch (nicht faktische Sensorik). */
    val cameraIntent: Boolean = true,
    val audioIntent: Boolean = true,
    val cameraOffRemainingSeconds: Int? = null,
    val audioOffRemainingSeconds: Int? = null,
    /** ISO8601; fehlt die Info → null. */
    val cameraDisabledUntil: String? = null,
    val audioDisabledUntil: String? = null,
    /** Preset-Minuten je Geraet. */
    val cameraOffPresetMinutes: Int? = null,
    val audioOffPresetMinutes: Int? = null,
    val paused: Boolean = false,
    val pauseRemainingSeconds: Int? = null,
    val remoteVideoAllowed: Boolean = true,
    // Was DIESES Geraet als Gast empfaengt (nicht Kamera/Mic senden).
    val hostVideoIncomingEnabled: Boolean = true,
    val hostVideoIncomingEffective: Boolean = true,
    val hostAudioIncomingEnabled: Boolean = true,
    val hostReceivePrefsAvailable: Boolean = false,
    // Emergency-Notruf: eingehender Audio-Override fuer dieses Geraet.
    val hostEmergencyIncomingAudioOverride: Boolean = false,
    // Emergency-Notruf fuer den Gast verfuegbar.
    val guestEmergencyAvailable: Boolean = false,
    // Kiosk-Sperre: Anforderung und gemeldeter Device-Owner-Status.
    val kioskEnabled: Boolean = false,
    val kioskDeviceOwnerReported: Boolean = false,
    // Gemeldeter Lock-Task-Status des Geraets.
    val kioskLockTaskActive: Boolean = false,
    val kioskLastReportedAt: String? = null,
    val network: NetworkInfo,
    val member: MemberInfo,
    val hostConfigured: Boolean,
    val hostDisplayName: String?,
    /** Android-Update-Angebot (null = kein Update / nicht verfuegbar). */
    val androidUpdate: AppUpdatePolicy.Offer? = null
)
