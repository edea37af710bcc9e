/*
 * Serializable JSON body carrying a single command ID under the key command_id.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CommandAckBodyDto(
    @SerialName("command_id") val commandId: String
)
