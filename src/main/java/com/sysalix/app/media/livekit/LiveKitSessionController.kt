package com.sysalix.app.media.livekit

/**
 * Milliseconds; 1_000L is one second.
 */
private const val OWNER_CLEARED_MIC_REASSERT_MS = 1_000L
