/*
 * Maps each ConnectionPhase to connectivity decisions: when a Connecting attempt has gone stale,
 * when a watchdog should act, and which shell, offline chrome, remote video, retry button and text
 * the UI shows. All functions are pure, so call order does not matter.
 */
package com.sysalix.app.media.livekit

internal object SessionConnectivityPolicy {
    const val CONNECTING_STALE_MS: Long = 45_000L
    const val RECONNECTING_UI_DEBOUNCE_MS: Long = 3_500L

    /**
     * A start of 0 or less means none was recorded and never counts as stale. Example: start
     * 10_000 and now 55_000 give 45_000, which meets the threshold, so the result is true.
     */
    fun connectingBecameStale(
        phase: ConnectionPhase,
        startedAtEpochMs: Long,
        nowEpochMs: Long,
    ): Boolean = phase == ConnectionPhase.Connecting &&
        startedAtEpochMs > 0L &&
        nowEpochMs - startedAtEpochMs >= CONNECTING_STALE_MS

    /**
     * Unlike connectingBecameStale, Reconnecting also counts here.
     */
    fun connectingWatchShouldKick(phase: ConnectionPhase): Boolean =
        phase == ConnectionPhase.Connecting || phase == ConnectionPhase.Reconnecting

    fun keepShellVisible(phase: ConnectionPhase): Boolean =
        phase != ConnectionPhase.Revoked

    fun showOfflineChrome(phase: ConnectionPhase): Boolean = when (phase) {
        ConnectionPhase.Idle,
        ConnectionPhase.Connecting,
        ConnectionPhase.Reconnecting,
        ConnectionPhase.Disconnected,
        ConnectionPhase.Error,
        -> true
        ConnectionPhase.Connected,
        ConnectionPhase.Revoked,
        -> false
    }

    /**
     * Keeps Connected on screen while the actual phase is only Reconnecting; no other pair of
     * phases is held.
     */
    fun holdConnectedDisplay(displayed: ConnectionPhase, actual: ConnectionPhase): Boolean =
        displayed == ConnectionPhase.Connected && actual == ConnectionPhase.Reconnecting

    fun showRemoteVideo(phase: ConnectionPhase): Boolean =
        phase == ConnectionPhase.Connected

    /**
     * In Reconnecting, retry shows only once the SDK is no longer resuming.
     */
    fun showRetry(phase: ConnectionPhase, sdkResuming: Boolean = false): Boolean = when (phase) {
        ConnectionPhase.Idle,
        ConnectionPhase.Connecting,
        ConnectionPhase.Connected,
        ConnectionPhase.Revoked,
        -> false
        ConnectionPhase.Reconnecting -> !sdkResuming
        ConnectionPhase.Disconnected,
        ConnectionPhase.Error,
        -> true
    }

    /**
     * Connecting and Reconnecting get the compact form from showCompactConnectingChrome instead.
     */
    fun fullBleedOffline(phase: ConnectionPhase): Boolean = when (phase) {
        ConnectionPhase.Idle,
        ConnectionPhase.Disconnected,
        ConnectionPhase.Error,
        -> true
        ConnectionPhase.Connecting,
        ConnectionPhase.Reconnecting,
        ConnectionPhase.Connected,
        ConnectionPhase.Revoked,
        -> false
    }

    fun showCompactConnectingChrome(phase: ConnectionPhase): Boolean =
        phase == ConnectionPhase.Connecting || phase == ConnectionPhase.Reconnecting

    /**
     * Connected and Revoked fall to else and get an empty string; detail does the same.
     */
    fun headline(phase: ConnectionPhase): String = when (phase) {
        ConnectionPhase.Connecting -> "Connecting"
        ConnectionPhase.Reconnecting -> "Trying to reconnect…"
        ConnectionPhase.Disconnected,
        ConnectionPhase.Error,
        ConnectionPhase.Idle,
        -> "No connection"
        else -> ""
    }

    fun detail(phase: ConnectionPhase): String = when (phase) {
        ConnectionPhase.Connecting -> "Joining video…"
        ConnectionPhase.Reconnecting,
        ConnectionPhase.Disconnected,
        ConnectionPhase.Error,
        ConnectionPhase.Idle,
        -> "Trying to reconnect…"
        else -> ""
    }
}
