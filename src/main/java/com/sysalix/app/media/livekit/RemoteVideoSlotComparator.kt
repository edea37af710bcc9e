package com.sysalix.app.media.livekit

/**
 * Sorts [RemoteVideoSlot] objects by display name (or identity when no name is present).
 */
class RemoteVideoSlotComparator : Comparator<RemoteVideoSlot> {
    /**
     * A missing displayName falls back to identity; strings compare case-sensitively, so "Z" sorts
     * before "a".
     */
    override fun compare(slot: RemoteVideoSlot, other: RemoteVideoSlot): Int =
        compareValues(slot.displayName ?: slot.identity, other.displayName ?: other.identity)
}
