package com.sysalix.app.media.livekit

object SnapshotSequencing {
    // Non-positive timestamps carry no ordering and are always applied.
    fun shouldApply(incomingEpochMs: Long, appliedEpochMs: Long): Boolean {
        if (incomingEpochMs <= 0L) return true
        if (appliedEpochMs <= 0L) return true
        // Equal timestamps count as stale, so a repeated snapshot is skipped.
        return incomingEpochMs > appliedEpochMs
    }
}
