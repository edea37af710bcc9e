/*
 * Reports that connectivity is back and marks the network available. It then asks the reconnect
 * owner for an immediate attempt only when the reconnect policy says one is needed, given session
 * activity, revocation, an SDK reconnect, phase and a duplicate-identity hold.
 */
package com.sysalix.app.media.livekit

internal fun LiveKitSessionController.handleNetworkRestored() {
    eventReporter.report(
        code = "NETWORK_RESTORED",
        summary = "Network connectivity restored",
        category = "network",
    )
    networkAvailable = true
    if (
        SessionReconnectPolicy.shouldReconnectAfterNetworkRestore(
            sessionActive = sessionActive,
            accessRevoked = accessMonitor.isRevoked(),
            sdkReconnectInProgress = sdkReconnectInProgress,
            phase = _uiState.value.phase,
            wasReconnecting = wasReconnecting,
            duplicateIdentityHold = duplicateRetryJob?.isActive == true,
        )
    ) {
        reconnectOwner.requestImmediate()
    }
}
