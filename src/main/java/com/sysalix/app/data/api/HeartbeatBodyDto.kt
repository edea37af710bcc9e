/*
 * Body sent with the app version under the key app_version and optional device health.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Health defaults to null, so it can be built from the version alone.
 */
@Serializable
data class HeartbeatBodyDto(
    @SerialName("app_version") val appVersion: String,
    val health: DeviceHealthDto? = null,
)
