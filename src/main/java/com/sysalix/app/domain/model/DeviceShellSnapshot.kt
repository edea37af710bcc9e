package com.sysalix.app.domain.model

/**
 * Minimal device context used to build a placeholder [DeviceProfile].
 */
data class DeviceShellSnapshot(
    val role: DeviceRole,
    val publicId: String,
    val displayName: String,
    val networkName: String,
    val networkPublicId: String,
    val kioskEnabled: Boolean,
    val advancedSettingsPinConfigured: Boolean,
)
