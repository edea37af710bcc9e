package com.sysalix.app.media.livekit

/**
 * Sorts [RemoteVideoSlot] objects by display name (or identity when no name is present).
 */
class RemoteVideoSlotComparator : java.util.Comparator<com.sysalix.app.media.livekit.RemoteVideoSlot> {
    /**
     * A missing displayName falls back to identity; strings compare case-sensitively, so "Z" sorts
     * before "a".
     */
    override fun compare(slot: com.sysalix.app.media.livekit.RemoteVideoSlot, other: com.sysalix.app.media.livekit.RemoteVideoSlot): Int =
        kotlin.comparisons.compareValues(slot.displayName ?: slot.identity, other.displayName ?: other.identity)
}
