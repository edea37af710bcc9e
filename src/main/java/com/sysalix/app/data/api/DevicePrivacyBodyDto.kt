/*
 * Serializable privacy body; offMinutes maps to off_minutes, and both fields default to null.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DevicePrivacyBodyDto(
    val enabled: Boolean? = null,
    @SerialName("off_minutes") val offMinutes: Int? = null,
)
