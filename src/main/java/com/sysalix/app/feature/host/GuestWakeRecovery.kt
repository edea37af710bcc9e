package com.sysalix.app.feature.host

import com.sysalix.app.domain.model.GuestTile
import com.sysalix.app.media.livekit.SnapshotSequencing

/**
 * Sleep and wake transition helpers for the host grid.
 */
object GuestWakeRecovery {
    /**
     * Guests that were sleeping in [previous] and are awake in [next].
     */
    fun guestsLeavingSleep(
        previous: List<GuestTile>,
        next: List<GuestTile>,
    ): List<GuestTile> {
        // If previous has duplicate memberIds, the last tile wins.
        val prevById = previous.associateBy { it.memberId }
        // Tiles missing from previous are skipped, so a first appearance is never reported as a
        // wake.
        return next.filter { tile ->
            val prev = prevById[tile.memberId] ?: return@filter false
            // Only a change from sleeping to awake counts; staying awake or falling asleep does
            // not.
            prev.sleeping && !tile.sleeping
        }
    }

    /**
     * Guests whose video was not showable in [previous] (sleeping, paused or camera off)
     * and is showable in [next].
     */
    fun guestsNeedingVideoAttach(
        previous: List<GuestTile>,
        next: List<GuestTile>,
    ): List<GuestTile> {
        val prevById = previous.associateBy { it.memberId }
        return next.filter { tile ->
            val prev = prevById[tile.memberId] ?: return@filter false
            // Any one of sleeping, paused or camera off hides video, and all three must clear
            // before it counts as showable.
            val wasHidden = prev.sleeping || prev.paused || !prev.cameraEnabled
            val nowVisible = !tile.sleeping && !tile.paused && tile.cameraEnabled
            wasHidden && nowVisible
        }
    }

    /**
     * Reject out-of-order LiveKit roster merges by their generation time.
     */
    fun shouldApplyRosterGeneratedAt(
        incomingEpochMs: Long,
        appliedEpochMs: Long,
    ): Boolean = SnapshotSequencing.shouldApply(incomingEpochMs, appliedEpochMs)

    /**
     * Reject out-of-order registry merges (stale sleep=false must not clobber sleep=true).
     */
    fun shouldApplyRosterSnapshot(
        incomingSeq: Long,
        appliedSeq: Long,
    ): Boolean = incomingSeq >= appliedSeq

    /** Sleep from registry is authoritative. */
    fun sleepingFromRoster(incomingSleeping: Boolean): Boolean = incomingSleeping
}
