package com.sysalix.app.ui.components

/**
 * Guest-facing remote audio status.
 */
object RemoteAudioOffStatusPolicy {
    const val HOST_AUDIO_OFF_LABEL = "Host audio is off"

    /** Label shown when this device's mic is off; null while it is on. */
    fun guestAudioOffLabel(microphoneEnabled: Boolean): String? =
        if (microphoneEnabled) null else "Audio Off"

    /** Guest-facing remote tile: only when the remote host explicitly muted mic. */
    fun showHostAudioOff(
        hostMicrophoneEnabled: Boolean,
        fullBleedOffline: Boolean,
        localPaused: Boolean,
        hostPaused: Boolean,
    ): Boolean = when {
        // Offline or a pause on either side hides the badge; otherwise it tracks the host mic.
        fullBleedOffline || localPaused || hostPaused -> false
        else -> !hostMicrophoneEnabled
    }
}
