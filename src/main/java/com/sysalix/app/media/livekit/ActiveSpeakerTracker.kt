package com.sysalix.app.media.livekit

import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks LiveKit active speaker identities and keeps each one speaking for a short release hold
 * after it was last reported.
 */
class ActiveSpeakerTracker(
    private val releaseHoldMs: Long = 450L,
    private val nowMs: () -> Long = { SystemClock.elapsedRealtime() },
) {
    private val lastHeardElapsed = ConcurrentHashMap<String, Long>()

    // Blank identities are ignored. Identities missing from a call are not removed; they stay
    // speaking until the release hold runs out.
    fun onActiveSpeakers(identities: Collection<String>) {
        val now = nowMs()
        identities.filter { it.isNotBlank() }.forEach { identity ->
            lastHeardElapsed[identity] = now
        }
    }

    /** Eligible identities that were heard within the release hold. */
    fun speakingNow(eligibleIdentities: Set<String>): Set<String> {
        val now = nowMs()
        val speaking = linkedSetOf<String>()
        // With the default 450 ms hold, an identity last heard at 1000 counts as speaking at 1450
        // but not at 1451.
        lastHeardElapsed.forEach { (identity, lastSeen) ->
            if (identity in eligibleIdentities && now - lastSeen <= releaseHoldMs) {
                speaking += identity
            }
        }
        // Drop stale entries for identities that are no longer eligible.
        lastHeardElapsed.keys.toList().forEach { identity ->
            if (identity !in eligibleIdentities && now - (lastHeardElapsed[identity] ?: 0L) > releaseHoldMs) {
                lastHeardElapsed.remove(identity)
            }
        }
        return speaking
    }

    fun clear() {
        lastHeardElapsed.clear()
    }
}
