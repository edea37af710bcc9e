/*
 * Immutable outbound call record whose target member and expiry may be null.
 */
package com.sysalix.app.domain.model

data class OutboundHostCall(
    val id: String,
    val targetMemberId: String?,
    val targetMemberName: String?,
    val expiresAt: String? = null,
)
