/*
 * Serializable JSON body holding one minutes count under the key duration_minutes.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DurationBodyDto(
    @SerialName("duration_minutes") val durationMinutes: Int,
)
