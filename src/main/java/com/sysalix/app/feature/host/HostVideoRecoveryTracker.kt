/*
 * Keeps recovery state for each host identity (reattach attempts, time of the last attempt, and
 * when waiting began) in a concurrent map, and passes the timing decisions to
 * HostConnectingVideoWatchdog. A caller notes waiting, asks shouldReattach, then calls
 * recordAttempt. onHealthy discards an entry, and so does replenishIfCooldownElapsed once the
 * attempts are used up and the cooldown has passed, so counting starts over.
 */
package com.sysalix.app.feature.host

import java.util.concurrent.ConcurrentHashMap

class HostVideoRecoveryTracker {
    private data class State(
        var attempts: Int = 0,
        var lastAttemptAtMs: Long = 0L,
        var waitingSinceMs: Long = 0L,
    )

    private val byIdentity = ConcurrentHashMap<String, State>()

    fun onHealthy(identity: String) {
        byIdentity.remove(identity)
    }

    fun retainOnly(identities: Set<String>) {
        // Removing keys through the live key view drops the state of every identity not in the
        // given set.
        byIdentity.keys.retainAll(identities)
    }

    fun clear() {
        byIdentity.clear()
    }

    fun replenishIfCooldownElapsed(identity: String, nowMs: Long, cooldownMs: Long): Boolean {
        val state = byIdentity[identity] ?: return false
        // Only an identity that has used up its reattach attempts can be replenished.
        if (state.attempts < HostConnectingVideoWatchdog.MAX_ATTEMPTS) return false
        // A lastAttemptAtMs of 0 means no attempt was recorded. Example: last attempt at 10_000
        // with a cooldown of 5_000 gives false at 14_999 and removes the entry at 15_000.
        if (state.lastAttemptAtMs <= 0L || nowMs - state.lastAttemptAtMs < cooldownMs) return false
        byIdentity.remove(identity)
        return true
    }

    fun noteWaiting(identity: String, nowMs: Long): Long {
        val state = byIdentity.getOrPut(identity) { State() }
        // Only the first call sets the start time, so the waiting time keeps growing until the
        // entry is removed.
        if (state.waitingSinceMs == 0L) state.waitingSinceMs = nowMs
        return state.waitingSinceMs
    }

    fun attempts(identity: String): Int = byIdentity[identity]?.attempts ?: 0

    fun shouldReattach(identity: String, nowMs: Long): Boolean {
        // An unknown identity is judged as a fresh State without being stored.
        val state = byIdentity[identity] ?: State()
        return HostConnectingVideoWatchdog.shouldReattach(
            true,
            state.lastAttemptAtMs,
            nowMs,
            state.attempts,
        )
    }

    fun recordAttempt(identity: String, nowMs: Long): Int {
        val state = byIdentity.getOrPut(identity) { State() }
        state.attempts += 1
        state.lastAttemptAtMs = nowMs
        return state.attempts
    }

    fun connectingUnusuallyLong(identity: String, nowMs: Long): Boolean {
        val state = byIdentity[identity] ?: return false
        return HostConnectingVideoWatchdog.connectingUnusuallyLong(
            true,
            state.waitingSinceMs,
            nowMs,
        )
    }
}
