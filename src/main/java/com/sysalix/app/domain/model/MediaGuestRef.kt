/*
 * Describes one guest in a media session; camera and microphone default to enabled.
 */
package com.sysalix.app.domain.model

data class MediaGuestRef(
    val identity: String,
    val memberId: String,
    val displayName: String? = null,
    val cameraEnabled: Boolean = true,
    val microphoneEnabled: Boolean = true,
)
