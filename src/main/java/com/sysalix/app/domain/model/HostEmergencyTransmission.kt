package com.sysalix.app.domain.model

/**
 * An emergency transmission started by the host.
 */
data class HostEmergencyTransmission(
    val id: String,
    val status: String,
    /** Scope of the transmission; "GRID" by default. */
    val scope: String = "GRID",
    val targetMemberId: String? = null,
    val targetMemberName: String? = null,
    val startedAt: String? = null,
    val leaseExpiresAt: String? = null,
    val targetedCount: Int? = null,
) {
    /**
     * Status matches "active" in any letter case; every other value, including an empty string,
     * counts as inactive.
     */
    val isActive: Boolean get() = status.equals("active", ignoreCase = true)
    /**
     * True for the default scope and for "grid" in any case.
     */
    val isGridScope: Boolean get() = scope.equals("GRID", ignoreCase = true)
}
