package com.sysalix.app.media.audio

/**
 * Decides whether an answer command should activate call media.
 *
 * Rejects missing identity, calls older than the ring window, or a current call id
 * that disagrees with the answer command.
 */
object CallAnswerActivationPolicy {
    const val RING_WINDOW_MS = 60_000L

    data class Decision(
        val shouldActivate: Boolean,
        val reason: String,
    )

    fun decide(
        commandCallId: String?,
        currentCallId: String?,
        createdAtEpochMs: Long?,
        nowEpochMs: Long,
        ringWindowMs: Long = RING_WINDOW_MS,
    ): Decision {
        val cid = commandCallId?.trim().orEmpty()
        if (cid.isEmpty()) return Decision(false, "missing_call_id")
        /**
         * Zero or negative timestamps are treated as missing.
         */
        if (createdAtEpochMs == null || createdAtEpochMs <= 0L) {
            return Decision(false, "missing_created_at")
        }
        /**
         * With the default window, age 60,000 ms still activates and 60,001 ms is stale. A future
         * createdAt gives a negative age and passes.
         */
        if (nowEpochMs - createdAtEpochMs > ringWindowMs) {
            return Decision(false, "stale_age")
        }
        val current = currentCallId?.trim().orEmpty()
        /**
         * An empty current id does not block; only a non-empty mismatch does.
         */
        if (current.isNotEmpty() && current != cid) {
            return Decision(false, "wrong_call")
        }
        return Decision(true, "activate")
    }
}
