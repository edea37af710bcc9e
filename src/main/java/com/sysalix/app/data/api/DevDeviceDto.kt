/*
 * Carries one device entry decoded from JSON, with SerialName mapping each snake_case key onto a
 * Kotlin property.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if any key other than provisioning_status is absent; that one defaults to null.
 */
@Serializable
data class DevDeviceDto(
    @SerialName("device_id") val deviceId: String,
    @SerialName("device_uid") val deviceUid: String,
    @SerialName("display_name") val displayName: String,
    val role: String,
    @SerialName("network_name") val networkName: String,
    @SerialName("network_slug") val networkSlug: String,
    @SerialName("member_name") val memberName: String,
    @SerialName("provisioning_status") val provisioningStatus: String? = null,
)
