/*
 * Decoded command action reply: a missing ok reads as true, a missing error as null.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CommandActionResponseDto(
    val ok: Boolean = true,
    val error: String? = null
)
