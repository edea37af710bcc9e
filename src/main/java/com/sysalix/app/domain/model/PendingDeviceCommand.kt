/*
 * Immutable device command record whose call id and timestamps default to null.
 */
package com.sysalix.app.domain.model

data class PendingDeviceCommand(
    val id: String,
    val commandType: String,
    val callId: String? = null,
    val createdAt: String? = null,
    val expiresAt: String? = null,
)
