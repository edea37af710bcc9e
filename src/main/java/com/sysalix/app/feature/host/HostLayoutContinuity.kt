package com.sysalix.app.feature.host

import com.sysalix.app.domain.model.SessionMode

/**
 * Host layout mutations use optimistic UI; snapshots must not override the user's latest
 * pending intent until they match it.
 */
object HostLayoutContinuity {
    data class Intent(
        val generation: Long,
        val mode: SessionMode,
        val focusedMemberId: String?,
    )

    data class Resolved(
        val mode: SessionMode,
        val focusedMemberId: String?,
        val clearPending: Boolean,
    )

    /**
     * Each new intent moves one generation ahead, e.g. 4 becomes 5. Only the newest generation is
     * honoured by reconcile.
     */
    fun nextIntent(
        previousGeneration: Long,
        mode: SessionMode,
        focusedMemberId: String?,
    ): Intent = Intent(
        generation = previousGeneration + 1,
        mode = mode,
        focusedMemberId = focusedMemberId,
    )

    /**
     * Returns resolved UI layout for a snapshot.
     * - Host solo guest always wins.
     * - A current pending intent that the snapshot does not match is kept.
     * - Matching snapshots clear [pending].
     * - Otherwise the snapshot is accepted; any stale pending intent is cleared.
     */
    fun reconcile(
        pending: Intent?,
        currentGeneration: Long,
        snapshotMode: SessionMode,
        snapshotFocusedMemberId: String?,
        onlyGuestMemberId: String?,
    ): Resolved {
        /**
         * With a single guest, focus on that guest is forced, and any pending intent is dropped
         * even if it is current.
         */
        if (onlyGuestMemberId != null) {
            return Resolved(
                mode = SessionMode.FOCUS,
                focusedMemberId = onlyGuestMemberId,
                clearPending = true,
            )
        }
        /**
         * Only an intent from the current generation can override a snapshot. Older ones fall
         * through and are cleared.
         */
        if (pending != null && pending.generation == currentGeneration) {
            return if (snapshotMode == pending.mode && snapshotFocusedMemberId == pending.focusedMemberId) {
                Resolved(
                    mode = snapshotMode,
                    focusedMemberId = snapshotFocusedMemberId,
                    clearPending = true,
                )
            } else {
                // A mismatching snapshot is ignored and the pending intent stays until a snapshot
                // matches it or a newer generation replaces it.
                Resolved(
                    mode = pending.mode,
                    focusedMemberId = pending.focusedMemberId,
                    clearPending = false,
                )
            }
        }
        return Resolved(
            mode = snapshotMode,
            focusedMemberId = snapshotFocusedMemberId,
            clearPending = pending != null,
        )
    }

    fun isCurrentGeneration(intentGeneration: Long, currentGeneration: Long): Boolean =
        intentGeneration == currentGeneration

    /** Only 4xx errors other than 408/429 revert optimistic UI. */
    fun shouldRevertOptimisticOnError(httpCode: Int?): Boolean {
        if (httpCode == null) return false
        // Null (no HTTP status), 408 and 429 keep the optimistic UI. So do 5xx codes: 404 reverts,
        // 500 does not.
        if (httpCode == 408 || httpCode == 429) return false
        return httpCode in 400..499
    }
}
