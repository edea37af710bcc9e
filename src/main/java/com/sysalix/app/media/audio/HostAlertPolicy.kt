/*
 * Maps call and emergency counts to one alert kind, and counts emergency statuses equal to
 * "active" regardless of case.
 */
package com.sysalix.app.media.audio

object HostAlertPolicy {
    fun alertFor(
        pendingCallCount: Int,
        activeEmergencyCount: Int,
        hostEmergencyCallPending: Boolean = false,
    ): HostAlertKind {
        // Emergency wins over pending calls, so (pendingCallCount 3, activeEmergencyCount 1) gives
        // Emergency.
        if (activeEmergencyCount > 0 || hostEmergencyCallPending) return HostAlertKind.Emergency
        if (pendingCallCount > 0) return HostAlertKind.Call
        return HostAlertKind.None
    }

    /**
     * Counts the statuses equal to "active", ignoring case.
     */
    fun countAudibleEmergencies(statuses: List<String>): Int =
        statuses.count { status -> status.equals(ACTIVE_STATUS, ignoreCase = true) }

    private const val ACTIVE_STATUS = "active"
}
