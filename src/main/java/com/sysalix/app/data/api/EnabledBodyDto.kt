/*
 * Serializable JSON body carrying a single on/off flag under the key enabled.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class EnabledBodyDto(val enabled: Boolean)
