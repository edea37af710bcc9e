/*
 * Decodes an incoming call record; id and from are required, and a missing expires_at becomes
 * null.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IncomingHostCallDto(
    val id: String,
    val from: String,
    @SerialName("expires_at") val expiresAt: String? = null,
)
