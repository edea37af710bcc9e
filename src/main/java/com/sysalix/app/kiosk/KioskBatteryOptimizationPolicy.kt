package com.sysalix.app.kiosk

import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * Battery optimisation exemption handling for the kiosk.
 *
 * SysaLix does not exempt itself automatically; the exemption is requested only through
 * the documented Android request intent.
 */
object KioskBatteryOptimizationPolicy {

    /** Label of the Settings entry. */
    const val SETTINGS_LABEL = "Battery optimisation"

    /** Shown when the exemption settings screen isn't available. */
    const val UNAVAILABLE =
        "Battery optimisation settings aren't available on this tablet right now. " +
            "SysaLix stayed in kiosk."

    /** The documented Android intent for requesting the exemption. */
    const val REQUEST_ACTION = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS

    /** Full battery optimisation list; rejected as a settings target. */
    const val FULL_LIST_ACTION = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS

    /**
     * Names this package through a "package:" URI, which the request intent requires.
     */
    fun requestExemptionIntent(packageName: String): Intent =
        Intent(REQUEST_ACTION).setData(Uri.parse("package:$packageName"))

    /**
     * Always false: the exemption is never granted automatically, even with device owner rights.
     */
    fun deviceOwnerCanExemptAutomatically(): Boolean = false

    fun rebootRequiredForExemption(): Boolean = false

    /**
     * Rejects the full optimisation list plus anything the network policy treats as unrestricted.
     * A null action is decided by that policy.
     */
    fun isRejectedBatterySettingsAction(action: String?): Boolean =
        action == FULL_LIST_ACTION ||
            KioskNetworkSettingsPolicy.isUnrestrictedSettingsAction(action)
}
