/*
 * Serializable request body holding one scope string, encoded as the JSON field scope.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class HostEmergencyScopeBodyDto(
    val scope: String,
)
