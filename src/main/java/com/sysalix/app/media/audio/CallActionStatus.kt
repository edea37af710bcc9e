/*
 * Status strings are trimmed and lowercased before every comparison, so null or blank input
 * becomes an empty string that matches no terminal or pending value. The ringing check runs four
 * CallRingPolicy tests in order and returns at the first live one, and shouldSurfaceActionError
 * combines an action failure with that result.
 */
package com.sysalix.app.media.audio

import com.sysalix.app.domain.model.IncomingHostCall
import com.sysalix.app.domain.model.OutboundHostCall
import com.sysalix.app.domain.model.PendingCall

/**
 * Normalizes host-call action statuses and decides whether an action error is surfaced.
 */
object CallActionStatus {
    /**
     * Statuses that end an action. "pending" is absent, so a pending status is neither terminal
     * nor accepted.
     */
    private val TERMINAL = setOf(
        "accepted",
        "dismissed",
        "cancelled",
        "expired",
        "completed",
    )

    fun normalize(status: String?): String =
        status?.trim()?.lowercase().orEmpty()

    fun isTerminal(status: String?): Boolean =
        normalize(status) in TERMINAL

    fun isAccepted(status: String?): Boolean =
        normalize(status) == "accepted"

    fun isPending(status: String?): Boolean =
        normalize(status) == "pending"

    /** True when the current host-call snapshot still has a live ring. */
    fun stillRingingSnapshot(
        incoming: IncomingHostCall?,
        pendingCallId: String?,
        pendingCallExpiresAt: String?,
        outbound: OutboundHostCall?,
        inbound: List<PendingCall>,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): Boolean {
        if (CallRingPolicy.liveIncoming(incoming, nowEpochMs) != null) {
            return true
        }
        // A pending call id alone is not enough: its expiry must also parse and lie in the future.
        // For example, a blank expiry fails closed and this check is skipped.
        if (!pendingCallId.isNullOrBlank() &&
            CallRingPolicy.stillRinging(pendingCallExpiresAt, nowEpochMs)
        ) {
            return true
        }
        if (outbound != null && CallRingPolicy.stillRinging(outbound.expiresAt, nowEpochMs)) {
            return true
        }
        return CallRingPolicy.livePending(inbound, nowEpochMs).isNotEmpty()
    }

    fun shouldSurfaceActionError(actionFailed: Boolean, stillRinging: Boolean): Boolean =
        actionFailed && stillRinging
}
