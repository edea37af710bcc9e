/*
 * Carries one pending call through kotlinx.serialization JSON.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent member_id or expires_at keys decode to null, while id and member must be present.
 */
@Serializable data class PendingCallDto(
    val id: String,
    val member: String,
    @SerialName("member_id") val memberId: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
)
