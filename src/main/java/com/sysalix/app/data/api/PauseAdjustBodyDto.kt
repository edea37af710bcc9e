/*
 * Serializes to a JSON object holding a single integer minutes field.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PauseAdjustBodyDto(val minutes: Int)
