package com.sysalix.app.kiosk

/** Capability flags for kiosk features on this device. */
data class KioskCapabilities(
    val wifiPanelSupported: Boolean = true,
    val wifiDirectManagementSupported: Boolean = false,
    val cellularCapable: Boolean = false,
    val cellularSettingsSupported: Boolean = false,
)
