/*
 * Serializable device-events result; missing fields default to ok true, no error and zero stored.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DeviceEventsResponseDto(
    val ok: Boolean = true,
    val error: String? = null,
    val stored: Int = 0,
)
