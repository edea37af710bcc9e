/*
 * Serializable device event where code and summary are required and the other three fields default
 * to null when omitted.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DeviceEventItemDto(
    val code: String,
    val summary: String,
    val category: String? = null,
    val severity: String? = null,
    val metadata: Map<String, String>? = null,
)
