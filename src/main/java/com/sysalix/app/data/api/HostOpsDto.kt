/*
 * Serializable result of a host operation: a success flag, an optional error, and audio-mute and
 * video-disable states with optional until strings mapped from snake_case keys.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON with any key missing still decodes, and ok is then true.
 */
@Serializable
data class HostOpsDto(
    val ok: Boolean = true,
    val error: String? = null,
    @SerialName("audio_muted")
    val audioMuted: Boolean = false,
    @SerialName("audio_muted_until")
    val audioMutedUntil: String? = null,
    @SerialName("video_disabled")
    val videoDisabled: Boolean = false,
    @SerialName("video_disabled_until")
    val videoDisabledUntil: String? = null,
)
