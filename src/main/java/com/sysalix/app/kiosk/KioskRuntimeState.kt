package com.sysalix.app.kiosk

/** Kiosk state as one snapshot; built by [KioskPolicyManager.snapshot]. */
data class KioskRuntimeState(
    val configured: Boolean = false,
    val deviceOwner: Boolean = false,
    val lockTaskPermitted: Boolean = false,
    val lockTaskActive: Boolean = false,
    val persistentHomeObserved: Boolean = false,
    val exitPinConfigured: Boolean = false,
    val exitAvailable: Boolean = false,
    val maintenanceActive: Boolean = false,
    val enterKioskAvailable: Boolean = false,
    val kioskActive: Boolean = false,
    val batteryOptimisationExempt: Boolean = false,
    val capabilities: KioskCapabilities = KioskCapabilities(),
)
