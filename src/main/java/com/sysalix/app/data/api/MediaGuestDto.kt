/*
 * Decodes one media guest entry from snake_case JSON fields; identity and member_id are required.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent display_name or role decodes as null, while absent camera or microphone flags decode
 * as true.
 */
@Serializable
data class MediaGuestDto(
    val identity: String,
    @SerialName("member_id") val memberId: String,
    @SerialName("display_name") val displayName: String? = null,
    val role: String? = null,
    @SerialName("camera_enabled") val cameraEnabled: Boolean = true,
    @SerialName("microphone_enabled") val microphoneEnabled: Boolean = true,
)
