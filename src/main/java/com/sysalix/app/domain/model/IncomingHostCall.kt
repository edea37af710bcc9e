package com.sysalix.app.domain.model

/**
 * An incoming call from the host.
 */
data class IncomingHostCall(
    val id: String,
    val fromName: String,
    val expiresAt: String? = null,
)
