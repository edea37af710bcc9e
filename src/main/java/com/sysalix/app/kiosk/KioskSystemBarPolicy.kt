package com.sysalix.app.kiosk

import android.app.admin.DevicePolicyManager
import androidx.core.view.WindowInsetsCompat

/**
 * System bars / LockTask policy for the dedicated kiosk.
 *
 * - Status bar stays visible and is not disabled.
 * - Bottom navigation bar is hidden only while the dedicated kiosk policy applies and LockTask is active.
 * - LockTask features: system info and global actions only.
 */
object KioskSystemBarPolicy {
    /** Bottom navigation hidden in dedicated kiosk (user may swipe). */
    fun navigationBarsRequestedHidden(
        configured: Boolean,
        isDeviceOwner: Boolean,
        maintenanceActive: Boolean,
        lockTaskActive: Boolean,
    ): Boolean = KioskPolicySemantics.shouldApplyDedicatedKioskPolicy(
        configured,
        isDeviceOwner,
        maintenanceActive,
    ) && lockTaskActive

    /** Status bar stays visible. */
    fun statusBarsRequestedVisible(): Boolean = true

    /**
     * The status bar is never disabled, matching statusBarsRequestedVisible.
     */
    fun statusBarDisabled(): Boolean = false

    /**
     * Home, overview and notifications are left out, so LockTask offers no way to leave the kiosk
     * through system UI.
     */
    fun lockTaskFeatures(): Int =
        DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO or
            DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS

    /**
     * With the features above this is always false. It becomes true if any escape feature is added
     * to lockTaskFeatures.
     */
    fun lockTaskFeaturesAllowEscapeUi(): Boolean =
        (lockTaskFeatures() and
            (DevicePolicyManager.LOCK_TASK_FEATURE_HOME or
                DevicePolicyManager.LOCK_TASK_FEATURE_OVERVIEW or
                DevicePolicyManager.LOCK_TASK_FEATURE_NOTIFICATIONS)) != 0

    /** WindowInsetsCompat types that should be SHOWN in kiosk state. */
    fun shownWindowInsetTypes(): Int =
        WindowInsetsCompat.Type.statusBars()

    /** WindowInsetsCompat types that should be HIDDEN in kiosk state. */
    fun hiddenWindowInsetTypes(): Int =
        WindowInsetsCompat.Type.navigationBars()
}
