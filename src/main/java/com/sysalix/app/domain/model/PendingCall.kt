/*
 * Immutable pending call record whose member id and expiry default to null.
 */
package com.sysalix.app.domain.model

data class PendingCall(
    val id: String,
    val memberName: String,
    val memberId: String? = null,
    val expiresAt: String? = null,
)
