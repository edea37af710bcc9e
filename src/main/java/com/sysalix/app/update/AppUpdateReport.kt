package com.sysalix.app.update

/** Update status reported for the device. */
data class AppUpdateReport(
    val state: String = "idle",
    val availableVersion: String = "",
    val lastAttemptIso: String? = null,
    val lastError: String = "",
)
