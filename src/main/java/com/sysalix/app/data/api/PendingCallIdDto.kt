/*
 * Carries only a pending call's id and its optional expires_at string, which is null when the key
 * is absent.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class PendingCallIdDto(val id: String, @SerialName("expires_at") val expiresAt: String? = null)
