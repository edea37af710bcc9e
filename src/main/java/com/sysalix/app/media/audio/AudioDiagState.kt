package com.sysalix.app.media.audio

/** UI-visible diagnostic switches. */
data class AudioDiagState(
    val remotePlaybackMuted: Boolean = false,
    val localMicForcedOff: Boolean = false,
    val routeLabel: String = "auto",
    val lastNote: String = "",
)
