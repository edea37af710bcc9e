/*
 * Keeps per-sid timing state for two separate recovery paths: resubscribing a subscription that
 * stays empty, and cycling an attached track that has stalled. Callers ask shouldResubscribe or
 * shouldCycleAttachedStall and, after acting, report back with onResubscribed or
 * onAttachedStallCycled, which restarts the grace window and starts the quiet period.
 */
package com.sysalix.app.media.livekit

import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks when a host video subscription looks stuck (subscribed but without an attached track)
 * or an attached track has stopped delivering frames.
 */
class HostVideoResubscribeGate {
    private data class State(
        var emptySinceMs: Long,
        var lastResubscribeAtMs: Long? = null,
    )

    private val states = ConcurrentHashMap<String, State>()
    private val attachedStallSince = ConcurrentHashMap<String, Long>()
    private val attachedStallLastCycle = ConcurrentHashMap<String, Long>()

    /** True when the caller should unsubscribe + subscribe for [sid]. */
    fun shouldResubscribe(
        sid: String,
        wantVideo: Boolean,
        subscribed: Boolean,
        trackAttached: Boolean,
        nowMs: Long,
    ): Boolean {
        if (!HostVideoAttachPolicy.needsEmptyTrackResubscribe(wantVideo, subscribed, trackAttached)) {
            // Dropping the entry means a later empty episode starts a fresh grace window.
            states.remove(sid)
            return false
        }
        /**
         * For example, first seen empty at 1000: at 6999 it is still in grace (5999 < 6000), and
         * at 7000 it returns true.
         */
        val state = states.getOrPut(sid) { State(nowMs) }
        if (HostVideoAttachPolicy.attachInFlight(state.emptySinceMs, nowMs)) return false
        /**
         * After onResubscribed at 7000, both timestamps are 7000, so the 8 s quiet period rules
         * and the earliest next true is 15000.
         */
        if (HostVideoAttachPolicy.withinQuietPeriod(state.lastResubscribeAtMs, nowMs)) return false
        return true
    }

    fun onResubscribed(sid: String, nowMs: Long) {
        val state = states.getOrPut(sid) { State(nowMs) }
        state.lastResubscribeAtMs = nowMs
        state.emptySinceMs = nowMs
    }

    /**
     * True when an attached but stalled track for [sid] should be cycled.
     * Call [onAttachedStallCycled] after cycling.
     */
    fun shouldCycleAttachedStall(
        sid: String,
        nowMs: Long,
    ): Boolean {
        if (HostVideoAttachPolicy.withinQuietPeriod(
                lastResubscribeAtMs = attachedStallLastCycle[sid],
                nowMs = nowMs,
            )
        ) {
            return false
        }
        // The stall clock starts at the first query for a sid.
        val since = attachedStallSince.getOrPut(sid) { nowMs }
        return !HostVideoAttachPolicy.attachInFlight(since, nowMs)
    }

    fun onAttachedStallCycled(sid: String, nowMs: Long) {
        attachedStallLastCycle[sid] = nowMs
        attachedStallSince[sid] = nowMs
    }

    fun noteStallCleared(sid: String) {
        // Keeps the last-cycle time, so the quiet period still applies to the next stall.
        attachedStallSince.remove(sid)
    }

    fun retainOnly(activeSids: Set<String>) {
        states.keys.retainAll(activeSids)
        attachedStallSince.keys.retainAll(activeSids)
        attachedStallLastCycle.keys.retainAll(activeSids)
    }

    fun clear() {
        states.clear()
        attachedStallSince.clear()
        attachedStallLastCycle.clear()
    }
}
