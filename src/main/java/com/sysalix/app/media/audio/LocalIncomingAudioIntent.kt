/*
 * Decides whether local incoming audio may play, as a chain of early-returning vetoes.
 */
package com.sysalix.app.media.audio

object LocalIncomingAudioIntent {
    fun allowed(
        roleIsGuest: Boolean,
        audioOn: Boolean,
        devicePaused: Boolean,
        hostAudioIncomingEnabled: Boolean,
        hostNetworkPaused: Boolean,
        hostEmergencyAudioOverride: Boolean,
    ): Boolean {
        if (roleIsGuest && !hostAudioIncomingEnabled) return false
        // A guest's emergency override skips the network-pause, device-pause and audioOn checks,
        // but not a host that disabled incoming audio.
        if (roleIsGuest && hostEmergencyAudioOverride) return true
        if (hostNetworkPaused) return false
        if (devicePaused) return false
        if (!audioOn) return false
        return true
    }
}
