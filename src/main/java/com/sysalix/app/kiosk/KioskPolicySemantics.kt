package com.sysalix.app.kiosk

/**
 * Pure kiosk rules shared by [KioskPolicyManager] and [KioskSystemBarPolicy].
 *
 * The dedicated kiosk applies only when it is configured, SysaLix is Device Owner and no
 * maintenance window is open.
 */
object KioskPolicySemantics {

    /** Exit needs the exit PIN and is offered only while the kiosk is in force. */
    fun isKioskExitAvailable(
        configured: Boolean,
        isDeviceOwner: Boolean,
        exitPinConfigured: Boolean,
        maintenanceActive: Boolean,
    ): Boolean = shouldApplyDedicatedKioskPolicy(configured, isDeviceOwner, maintenanceActive) && exitPinConfigured

    /** Enter is offered while a maintenance window has lifted the kiosk. */
    fun isKioskEnterAvailable(
        configured: Boolean,
        isDeviceOwner: Boolean,
        maintenanceActive: Boolean,
    ): Boolean = configured && isDeviceOwner && maintenanceActive

    fun shouldAutoLaunchAfterBoot(
        configured: Boolean,
        isDeviceOwner: Boolean,
        maintenanceActive: Boolean,
    ): Boolean = shouldApplyDedicatedKioskPolicy(configured, isDeviceOwner, maintenanceActive)

    fun shouldAutoLaunchAfterPackageReplace(
        configured: Boolean,
        isDeviceOwner: Boolean,
        maintenanceActive: Boolean,
    ): Boolean = shouldApplyDedicatedKioskPolicy(configured, isDeviceOwner, maintenanceActive)

    fun shouldApplyDedicatedKioskPolicy(
        configured: Boolean,
        isDeviceOwner: Boolean,
        maintenanceActive: Boolean,
    ): Boolean = configured && isDeviceOwner && !maintenanceActive

    /** Lock Task is started when the policy applies, the system permits it and it is not yet active. */
    fun shouldReenterLockTask(
        configured: Boolean,
        isDeviceOwner: Boolean,
        maintenanceActive: Boolean,
        lockTaskPermitted: Boolean,
        lockTaskActive: Boolean,
    ): Boolean = shouldApplyDedicatedKioskPolicy(configured, isDeviceOwner, maintenanceActive) &&
        lockTaskPermitted && !lockTaskActive

    fun shouldRetryLockTaskAfterAllowlist(
        configured: Boolean,
        isDeviceOwner: Boolean,
        maintenanceActive: Boolean,
        lockTaskActive: Boolean,
    ): Boolean = shouldApplyDedicatedKioskPolicy(configured, isDeviceOwner, maintenanceActive) && !lockTaskActive

    /** HOME counts as pinned only for a Device Owner whose HOME intent resolves to SysaLix. */
    fun isPersistentHomeObserved(
        deviceOwner: Boolean,
        resolvedHomePackage: String?,
        sysaLixPackage: String,
    ): Boolean = deviceOwner && resolvedHomePackage == sysaLixPackage
}
