/*
 * Holds the fixed set of remote command names the device will act on, with a lenient membership
 * check.
 */
package com.sysalix.app.devicehealth

internal object DeviceRemoteCommands {
    const val RECONNECT_MEDIA = "RECONNECT_MEDIA"
    const val REFRESH_STATE = "REFRESH_STATE"
    const val RUN_DIAGNOSTICS = "RUN_DIAGNOSTICS"
    const val TEST_ALERT = "TEST_ALERT"
    const val CALL_ANSWERED_ACTIVATE_MEDIA = "CALL_ANSWERED_ACTIVATE_MEDIA"

    val ALLOWED = setOf(
        RECONNECT_MEDIA,
        REFRESH_STATE,
        RUN_DIAGNOSTICS,
        TEST_ALERT,
        CALL_ANSWERED_ACTIVATE_MEDIA
    )

    /**
     * Trims and uppercases before the lookup, so " test_alert " is accepted.
     */
    fun isAllowed(commandType: String): Boolean =
        commandType.trim().uppercase() in ALLOWED
}
