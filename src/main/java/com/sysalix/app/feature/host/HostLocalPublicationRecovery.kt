/*
 * Decides, per medium, when a host's missing camera or microphone publication should be retried.
 * shouldRepublish starts a timer on the first miss, waits out GRACE_MS, then spaces attempts by
 * QUIET_MS and, after MAX_ATTEMPTS, waits COOLDOWN_MS before resetting the count. Any call where
 * publishing is unwanted or already done drops that medium's state. Callers must call
 * recordAttempt after acting, or the quiet period and cap never take effect.
 */
package com.sysalix.app.feature.host

/**
 * Retry policy for host-local camera/mic publications.
 *
 * Guards against republish storms: grace + quiet period + per-medium attempt cap with cooldown.
 */
class HostLocalPublicationRecovery {
    enum class Medium { CAMERA, MICROPHONE }

    private data class State(
        var missingSinceMs: Long = 0L,
        var attempts: Int = 0,
        var lastAttemptAtMs: Long = 0L,
    )

    private val byMedium = HashMap<Medium, State>()

    /**
     * @return true when the caller should run a publish reconcile for [medium] now.
     */
    fun shouldRepublish(
        medium: Medium,
        shouldPublish: Boolean,
        published: Boolean,
        nowMs: Long,
    ): Boolean {
        if (!shouldPublish || published) {
            byMedium.remove(medium)
            return false
        }
        val state = byMedium.getOrPut(medium) { State(missingSinceMs = nowMs) }
        /**
         * For example, a first miss seen at 0 ms returns false until 8000 ms.
         */
        if (nowMs - state.missingSinceMs < GRACE_MS) return false
        if (state.lastAttemptAtMs > 0L && nowMs - state.lastAttemptAtMs < QUIET_MS) return false
        /**
         * For example, a third attempt at 50000 ms blocks until 110000 ms; after that the count
         * resets to 0 and a retry is allowed.
         */
        if (state.attempts >= MAX_ATTEMPTS) {
            if (nowMs - state.lastAttemptAtMs < COOLDOWN_MS) return false
            state.attempts = 0
        }
        return true
    }

    fun recordAttempt(medium: Medium, nowMs: Long): Int {
        val state = byMedium.getOrPut(medium) { State(missingSinceMs = nowMs) }
        state.attempts += 1
        state.lastAttemptAtMs = nowMs
        return state.attempts
    }

    fun attempts(medium: Medium): Int = byMedium[medium]?.attempts ?: 0

    fun clear() {
        byMedium.clear()
    }

    companion object {
        const val GRACE_MS = 8_000L
        const val COOLDOWN_MS = 60_000L
        const val MAX_ATTEMPTS = 3
        const val QUIET_MS = 20_000L
    }
}
