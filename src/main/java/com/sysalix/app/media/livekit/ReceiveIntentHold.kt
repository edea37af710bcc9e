/*
 * Keeps a tapped receive value in place while its post is pending, so an older snapshot cannot
 * undo it. onTap starts a hold, and the post callbacks record the outcome. resolve returns either
 * the held value or the snapshot.
 */
package com.sysalix.app.media.livekit

/**
 * Holds a requested receive state until the reported snapshot matches it after a successful post,
 * or until the hold expires.
 */
class ReceiveIntentHold(
    private val maxHoldMs: Long = MAX_HOLD_MS,
) {
    private var requested: Boolean? = null
    private var tapAtMs: Long = 0L
    private var postSucceeded: Boolean = false

    @Synchronized
    fun isHolding(): Boolean = requested != null

    @Synchronized
    fun onTap(value: Boolean, nowMs: Long) {
        requested = value
        tapAtMs = nowMs
        postSucceeded = false
    }

    @Synchronized
    fun onPostSucceeded(value: Boolean) {
        if (requested == value) {
            postSucceeded = true
        }
    }

    @Synchronized
    fun onPostFailed(value: Boolean): Boolean {
        // A failure for an outdated value, or one that arrives after a success, leaves the hold in
        // place.
        if (requested != value || postSucceeded) return false
        release()
        return true
    }

    @Synchronized
    fun resolve(snapshotValue: Boolean, nowMs: Long): Boolean {
        val held = requested ?: return snapshotValue
        // For example, with a tap at 1000 and the default limit, resolve at 16000 releases the
        // hold. A clock reading earlier than the tap also releases it.
        if (nowMs - tapAtMs >= maxHoldMs || nowMs < tapAtMs) {
            release()
            return snapshotValue
        }
        // Releases the hold only after the post succeeded and the snapshot agrees with it. Until
        // then, the held value wins.
        if (postSucceeded && snapshotValue == held) {
            release()
            return snapshotValue
        }
        return held
    }

    @Synchronized
    fun release() {
        requested = null
        tapAtMs = 0L
        postSucceeded = false
    }

    companion object {
        const val MAX_HOLD_MS = 15_000L
    }
}
