/*
 * Wraps a device list response; absent keys decode as ok true, no error and an empty list.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DevDevicesResponseDto(
    val ok: Boolean = true,
    val error: String? = null,
    val devices: List<DevDeviceDto> = emptyList(),
)
