/*
 * Defines a serializable record describing a host emergency transmission, mapping the server's
 * snake_case JSON keys onto Kotlin properties.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id has no default, so it is the one key a payload must carry when decoded; missing fields
 * fall back to "active", "GRID", true or null.
 */
@Serializable
data class HostEmergencyTransmissionDto(
    val id: String,
    val status: String = "active",
    val scope: String = "GRID",
    @SerialName("target_member_id") val targetMemberId: String? = null,
    @SerialName("target_member_name") val targetMemberName: String? = null,
    @SerialName("started_at") val startedAt: String? = null,
    @SerialName("lease_expires_at") val leaseExpiresAt: String? = null,
    @SerialName("targeted_count") val targetedCount: Int? = null,
    @SerialName("online_count") val onlineCount: Int? = null,
    @SerialName("skipped_offline_count") val skippedOfflineCount: Int? = null,
    @SerialName("eligible_count") val eligibleCount: Int? = null,
    val ok: Boolean = true,
    val error: String? = null,
)
