package com.sysalix.app.media.livekit

import java.util.concurrent.atomic.AtomicLong

/**
 * Generation lease for session ownership.
 *
 * Each claim hands out a new lease; a lease stays valid only while it is the
 * current generation.
 */
internal class SessionOwnerRegistry {
    private val owner = AtomicLong(0L)

    /** Starts a new generation; returns the lease for it. */
    fun claim(): Long = owner.incrementAndGet()

    fun current(): Long = owner.get()

    fun stillOwns(lease: Long): Boolean = owner.get() == lease

    /**
     * Atomically invalidate [lease] if it is still the owner.
     */
    fun invalidateIfCurrent(lease: Long): Boolean {
        // The compare-and-set means a stale lease never bumps a newer generation. On success the
        // value matches what claim would produce.
        val next = lease + 1L
        return owner.compareAndSet(lease, next)
    }

    /** Always invalidates the current lease. */
    fun invalidateCurrent() {
        // Unconditional, so every outstanding lease stops owning.
        owner.incrementAndGet()
    }
}
