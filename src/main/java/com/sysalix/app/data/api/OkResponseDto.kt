/*
 * Decodes a JSON response body into an ok flag, optional error details and optional call, camera
 * and microphone fields, with snake_case keys mapped by SerialName.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys still decode: ok becomes true and the rest become
 * null.
 */
@Serializable
data class OkResponseDto(
    val ok: Boolean = true,
    val error: String? = null,
    val code: String? = null,
    @SerialName("camera_enabled") val cameraEnabled: Boolean? = null,
    @SerialName("microphone_enabled") val microphoneEnabled: Boolean? = null,
    @SerialName("call_id") val callId: String? = null,
    val status: String? = null,
    @SerialName("target_member_id") val targetMemberId: String? = null,
    @SerialName("target_member_name") val targetMemberName: String? = null,
    val cancelled: Boolean? = null,
    val dismissed: Boolean? = null,
    val direction: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
)
