/*
 * Holds a sleep-schedule record decoded by kotlinx.serialization, where every property has a
 * default, so absent JSON keys become values such as disabled, "Europe/London" or "follow".
 */
package com.sysalix.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps snake_case keys like in_window onto camelCase properties; start, end and both
 * until fields may be null.
 */
@Serializable
data class SleepScheduleDto(
    val enabled: Boolean = false,
    val start: String? = null,
    val end: String? = null,
    val timezone: String = "Europe/London",
    val source: String = "none",
    @SerialName("in_window") val inWindow: Boolean = false,
    val forced: Boolean = false,
    @SerialName("network_manual") val networkManual: String = "follow",
    @SerialName("device_manual") val deviceManual: String = "follow",
    @SerialName("network_manual_until") val networkManualUntil: String? = null,
    @SerialName("device_manual_until") val deviceManualUntil: String? = null,
    val sleeping: Boolean = false,
    @SerialName("sleep_source") val sleepSource: String = "normal",
)
