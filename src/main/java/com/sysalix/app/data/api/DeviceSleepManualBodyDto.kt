/*
 * Serializable body with one required sleepManual string, written under the key sleep_manual.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceSleepManualBodyDto(
    @SerialName("sleep_manual") val sleepManual: String,
)
