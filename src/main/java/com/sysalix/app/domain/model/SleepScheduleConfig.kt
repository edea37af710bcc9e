/*
 * Carries one sleep schedule's settings and status as an immutable value; the defaults describe a
 * disabled schedule with no start or end and both manual modes set to follow.
 */
package com.sysalix.app.domain.model

data class SleepScheduleConfig(
    val enabled: Boolean = false,
    val start: String? = null,
    val end: String? = null,
    val timezone: String = "Europe/London",
    val source: String = "none",
    val inWindow: Boolean = false,
    val forced: Boolean = false,
    val networkManual: String = "follow",
    val deviceManual: String = "follow",
    val networkManualUntil: String? = null,
    val deviceManualUntil: String? = null,
    val sleeping: Boolean = false,
    val sleepSource: String = "normal"
)
