/*
 * Serializable wrapper holding a required list of device event items.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DeviceEventsBodyDto(
    val events: List<DeviceEventItemDto>,
)
