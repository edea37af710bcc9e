/*
 * Names seven connection phases; no transition rules are defined here.
 */
package com.sysalix.app.media.livekit

enum class ConnectionPhase {
    Idle,
    Connecting,
    Connected,
    Reconnecting,
    Disconnected,
    Error,
    Revoked,
}
