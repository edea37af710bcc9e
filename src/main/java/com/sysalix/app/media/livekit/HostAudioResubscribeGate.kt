/*
 * Keeps one timing record per sid and answers whether a resubscribe may happen now; the caller
 * must report each resubscribe it makes through onResubscribed, otherwise every poll returns true
 * once the grace period is over.
 */
package com.sysalix.app.media.livekit

import java.util.concurrent.ConcurrentHashMap

/**
 * Rate-limits empty-track resubscribe attempts per host audio sid.
 * Tracks attach grace per sid independently; state is dropped once a sid no longer needs a resubscribe.
 */
class HostAudioResubscribeGate {
    private data class State(
        var emptySinceMs: Long,
        var lastResubscribeAtMs: Long? = null,
    )

    private val states = ConcurrentHashMap<String, State>()

    fun shouldResubscribe(
        sid: String,
        wantAudio: Boolean,
        subscribed: Boolean,
        trackAttached: Boolean,
        nowMs: Long,
    ): Boolean {
        if (!HostAudioAttachPolicy.needsEmptyTrackResubscribe(wantAudio, subscribed, trackAttached)) {
            states.remove(sid)
            return false
        }
        /**
         * The first sighting starts the grace window at now, so the first call for a sid always
         * returns false.
         */
        val st = states.getOrPut(sid) { State(emptySinceMs = nowMs) }
        if (HostAudioAttachPolicy.attachInFlight(st.emptySinceMs, nowMs)) return false
        if (HostAudioAttachPolicy.withinQuietPeriod(st.lastResubscribeAtMs, nowMs)) return false
        return true
    }

    fun onResubscribed(sid: String, nowMs: Long) {
        val st = states.getOrPut(sid) { State(emptySinceMs = nowMs) }
        st.lastResubscribeAtMs = nowMs
        // Restarting emptySince as well means the next try waits out the 4 s quiet period, e.g. a
        // resubscribe at 10_000 allows another from 14_000.
        st.emptySinceMs = nowMs
    }

    fun retainOnly(activeSids: Set<String>) {
        states.keys.retainAll(activeSids)
    }

    fun clear() {
        states.clear()
    }
}
