/*
 * Sleeps for the given delay, rechecks session, revocation, SDK-reconnect and UI phase through the
 * policy, then either logs a skip or logs and asks the controller to reconnect.
 */
package com.sysalix.app.media.livekit

import android.util.Log

import kotlinx.coroutines.delay

/** Waits [wait] ms, then schedules a reconnect if a duplicate-identity retry is still valid. */
internal suspend fun scheduleBoundedDuplicateRetry(
    wait: Long,
    controller: LiveKitSessionController,
    nextAttempt: Int,
) {
    delay(wait)
    // State is read after the delay, so changes during the wait cancel this retry.
    if (!SessionReconnectPolicy.duplicateRetryStillValid(
            sessionActive = controller.sessionActive,
            accessRevoked = controller.accessMonitor.isRevoked(),
            sdkReconnectInProgress = controller.sdkReconnectInProgress,
            phase = controller._uiState.value.phase,
        )
    ) {
        Log.i(
            "SysaLixConnection",
            "duplicate identity retry skipped attempt=$nextAttempt phase=${controller._uiState.value.phase}",
        )
        return
    }
    Log.i("SysaLixConnection", "duplicate identity bounded retry attempt=$nextAttempt delayMs=$wait")
    controller.scheduleReconnect()
}
