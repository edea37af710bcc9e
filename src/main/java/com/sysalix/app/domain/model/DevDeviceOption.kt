/*
 * Holds one device's role, network and member details; only provisioningStatus may be null.
 */
package com.sysalix.app.domain.model

data class DevDeviceOption(
    val deviceId: String,
    val deviceUid: String,
    val displayName: String,
    val role: DeviceRole,
    val networkName: String,
    val networkSlug: String,
    val memberName: String,
    val provisioningStatus: String?,
)
