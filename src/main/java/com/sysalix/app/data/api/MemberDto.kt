package com.sysalix.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The network member an enrolled device stands for, as nested in [DeviceMeDto]. An absent role
 * stays null and maps to UNKNOWN.
 */
@Serializable
data class MemberDto(
    val id: String = "",
    @SerialName("display_name") val displayName: String = "",
    val role: String? = null,
    @SerialName("is_active") val isActive: Boolean = true,
    @SerialName("can_call_host") val canCallHost: Boolean = false,
    @SerialName("can_emergency_override") val canEmergencyOverride: Boolean = false,
)
