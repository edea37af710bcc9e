/*
 * Applies a host network pause. Unpausing re-reads backend media state. Pausing turns the camera
 * off, leaves the microphone on only under the emergency override, and re-applies subscriptions.
 */
package com.sysalix.app.media.livekit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

internal suspend fun LiveKitSessionController.applyHostNetworkPaused(paused: Boolean) {
    if (!paused) {
        // A failed fetch or ingest is swallowed here, so unpausing does not throw.
        runCatching {
            ingestMediaState(withContext(Dispatchers.IO) { fetchHostMediaState() })
        }
        return
    }
    _uiState.update { it.copy(localCameraDesired = false, hostEmergencyMicOverride = hostEmergencyMicOverride) }
    setLocalCameraEnabled(false)
    setLocalMicrophoneEnabled(hostEmergencyMicOverride)
    room?.let { r ->
        applySubscriptionPolicy(r)
        rebuildTracks(r)
    }
}
