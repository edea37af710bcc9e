/*
 * Decodes the API contract version and feature list; absent fields mean version 1 and none.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ApiContractDto(
    val version: Int = 1,
    val features: List<String> = emptyList(),
)
