package com.sysalix.app.media.livekit

import kotlinx.coroutines.delay

/**
 * When the local host clears an emergency (including **manual** Aufgelegt without a server stop
 * `transmissionId`): pick up resident audio immediately, then stop the transmission if needed.
 *
 * Do **not** skip the override on stop RPC failure — manual owner-clear must still restore mic.
 */
internal suspend fun clearHostEmergencyOnOwnerCleared(
    hadOverride: Boolean,
    stopTransmissionId: String?,
    controller: LiveKitSessionController,
) {
    // The override is cleared before the stop RPC so resident audio returns without waiting on the
    // server.
    if (hadOverride) {
        runCatching { controller.setHostEmergencyMicOverride(active = false) }
    }
    if (stopTransmissionId != null) {
        // A failed stop is swallowed so the delayed mic restore below still runs.
        runCatching { controller.repository.hostStopEmergencyTransmission(stopTransmissionId) }
    }
    if (!hadOverride) return
    // The disable is applied again after 1 s, unless the override was switched back on meanwhile.
    delay(OWNER_CLEARED_MIC_REASSERT_MS)
    if (controller.hostEmergencyMicOverride) return
    runCatching { controller.setHostEmergencyMicOverride(active = false) }
}
