package com.sysalix.app.kiosk

import android.os.Build
import android.provider.Settings

/**
 * Which settings screens the kiosk may open for Wi-Fi and mobile networks. Screens that lead to
 * the whole Settings app are rejected, so the drawer cannot become a way out of the kiosk.
 */
object KioskNetworkSettingsPolicy {

    private val WIFI_ACTIONS = setOf(Settings.Panel.ACTION_WIFI, Settings.ACTION_WIFI_SETTINGS)

    private val CELLULAR_ACTIONS = setOf(
        Settings.ACTION_NETWORK_OPERATOR_SETTINGS,
        Settings.ACTION_DATA_ROAMING_SETTINGS,
    )

    private val UNRESTRICTED_ACTIONS = setOf(
        Settings.ACTION_SETTINGS,
        Settings.ACTION_WIRELESS_SETTINGS,
        Settings.ACTION_APPLICATION_SETTINGS,
        Settings.ACTION_HOME_SETTINGS,
    )

    /** The Wi-Fi panel exists from Android 10 (API 29). */
    fun wifiPanelSupported(sdk: Int): Boolean = sdk >= Build.VERSION_CODES.Q

    /** The panel first where it exists, then the Wi-Fi settings screen. */
    fun wifiIntentActions(sdk: Int): List<String> =
        if (wifiPanelSupported(sdk)) {
            listOf(Settings.Panel.ACTION_WIFI, Settings.ACTION_WIFI_SETTINGS)
        } else {
            listOf(Settings.ACTION_WIFI_SETTINGS)
        }

    /** Empty on a Wi-Fi-only tablet; the same screens on every supported SDK. */
    @Suppress("UNUSED_PARAMETER")
    fun cellularIntentActions(sdkInt: Int, telephonySupported: Boolean): List<String> =
        if (telephonySupported) CELLULAR_ACTIONS.toList() else emptyList()

    fun isRejectedNetworkSettingsAction(action: String): Boolean = isUnrestrictedSettingsAction(action)

    fun isWifiSettingsAction(action: String): Boolean = action in WIFI_ACTIONS

    fun isCellularSettingsAction(action: String): Boolean = action in CELLULAR_ACTIONS

    /** A missing action is treated as unrestricted. */
    fun isUnrestrictedSettingsAction(action: String?): Boolean =
        action.isNullOrBlank() || action in UNRESTRICTED_ACTIONS
}
