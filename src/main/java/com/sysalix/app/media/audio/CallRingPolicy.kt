package com.sysalix.app.media.audio

import android.util.Log
import com.sysalix.app.domain.model.IncomingHostCall
import com.sysalix.app.domain.model.PendingCall
import java.time.Instant
import java.time.OffsetDateTime

/**
 * Fail-closed ring policy for host-call freshness.
 *
 * Rules:
 * - Missing, empty, or unparseable `expires_at` is **not** live — never treat as forever-ringing.
 * - Overdue (`expires_at` <= now) is not live.
 * - On refresh/resume: if the backend still shows a live incoming call, it may (re)assert the ringer.
 */
object CallRingPolicy {
    private const val TAG = "SysaLixCall"

    /**
     * Volatile so a flag set on one thread is seen by others.
     */
    @Volatile
    private var loggedBadExpiry = false

    /** Parse ISO-8601 `expires_at`. Returns null when invalid — caller must fail closed. */
    fun parseEpochMs(expiresAtIso: String?): Long? {
        val raw = expiresAtIso?.trim().orEmpty()
        if (raw.isEmpty()) return null
        // Tries Instant.parse first, then OffsetDateTime for offset forms Instant rejects. Both
        // failing yields null.
        return runCatching { Instant.parse(raw).toEpochMilli() }
            .getOrNull()
            ?: runCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }.getOrNull()
    }

    /** true only when expires_at is present, parseable, and still in the future. */
    fun stillRinging(
        expiresAtIso: String?,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): Boolean {
        val expMs = parseEpochMs(expiresAtIso) ?: run {
            noteBadExpiryOnce(expiresAtIso)
            return false
        }
        // Strict comparison: at exactly the expiry instant the ring is over.
        return nowEpochMs < expMs
    }

    /**
     * Milliseconds from now until expires_at, or null if expiry cannot be parsed.
     */
    fun delayUntilExpiryMs(
        expiresAtIso: String?,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): Long? {
        val expMs = parseEpochMs(expiresAtIso) ?: return null
        // An overdue expiry gives 0, never a negative delay, so scheduled work fires at once.
        return (expMs - nowEpochMs).coerceAtLeast(0L)
    }

    /** Pending rows whose expires_at is provably live. */
    fun livePending(
        calls: List<PendingCall>,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): List<PendingCall> =
        calls.filter { stillRinging(it.expiresAt, nowEpochMs) }

    /** Backend incoming row is ringable only if its expires_at is proven live. */
    fun liveIncoming(
        incoming: IncomingHostCall?,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): IncomingHostCall? =
        incoming?.takeIf { stillRinging(it.expiresAt, nowEpochMs) }

    /**
     * After foreground/refresh: whether backend data justifies (re)starting the ringtone,
     * i.e. the backend incoming call is still provably live.
     */
    fun shouldRingAfterRefresh(
        backendIncoming: IncomingHostCall?,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): Boolean = liveIncoming(backendIncoming, nowEpochMs) != null

    /**
     * Only the first bad expiry is logged, truncated to 64 chars, so repeated polls do not flood
     * the log. Logging errors are swallowed and never change the fail-closed result.
     */
    private fun noteBadExpiryOnce(expiresAtIso: String?) {
        if (loggedBadExpiry) return
        loggedBadExpiry = true
        runCatching {
            val snippet = expiresAtIso?.take(64) ?: "null"
            Log.w(TAG, "call expires_at missing or unparseable; failing closed (raw=$snippet)")
        }
    }

    /**
     * Lets each test observe the one-time warning again.
     */
    internal fun resetBadExpiryLogForTests() {
        loggedBadExpiry = false
    }
}
