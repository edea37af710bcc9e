/*
 * Serializable JSON body reporting a command's outcome by its command_id, with a success flag.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * result and error_message default to null, so a caller may leave either unset.
 */
@Serializable
data class CommandCompleteBodyDto(
    @SerialName("command_id") val commandId: String,
    val success: Boolean,
    val result: Map<String, String>? = null,
    @SerialName("error_message") val errorMessage: String? = null
)
