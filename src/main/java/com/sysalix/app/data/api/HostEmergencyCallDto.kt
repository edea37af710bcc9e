/*
 * Holds one host emergency call record decoded from JSON with kotlinx.serialization, mapping the
 * snake_case keys onto camelCase properties.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; an absent key takes its default, so a body carrying just id decodes as
 * pending, GRID scope and ok true.
 */
@Serializable
data class HostEmergencyCallDto(
    val id: String,
    val status: String = "pending",
    val scope: String = "GRID",
    @SerialName("target_member_id") val targetMemberId: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("answering_member_id") val answeringMemberId: String? = null,
    @SerialName("answering_member_name") val answeringMemberName: String? = null,
    val ok: Boolean = true,
    val error: String? = null,
    val cancelled: Boolean? = null,
)
