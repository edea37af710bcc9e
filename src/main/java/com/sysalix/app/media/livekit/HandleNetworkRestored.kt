package com.sysalix.app.media.livekit

internal fun LiveKitSessionController.handleNetworkRestored() {
    eventReporter.report(
        code = "NETWORK_RESTORED",
        message = "Network connectivity restored",
        scenario = "network",
    )
    // Marked available even when the policy below starts no reconnect.
    networkAvailable = true
    if (
        SessionReconnectPolicy.shouldReconnectAfterNetworkRestore(
            sessionActive = sessionActive,
            credentialsRevoked = accessMonitor.isRevoked(),
            sdkReconnectInProgress = sdkReconnectInProgress,
            phase = _uiState.value.phase,
            wasReconnecting = wasReconnecting,
            duplicateRetryPending = duplicateRetryJob?.isActive == true,
        )
    ) {
        // Reconnects only after the policy weighs revocation, SDK reconnects, phase and pending
        // duplicate retries.
        reconnectOwner.requestImmediate()
    }
}
