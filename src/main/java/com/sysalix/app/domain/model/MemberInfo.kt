/*
 * Describes one member: id, display name, device role, active state, and permission flags.
 */
package com.sysalix.app.domain.model

data class MemberInfo(
    val id: String,
    val displayName: String,
    val role: DeviceRole,
    val isActive: Boolean,
    val canCallHost: Boolean,
    val canEmergencyOverride: Boolean,
)
