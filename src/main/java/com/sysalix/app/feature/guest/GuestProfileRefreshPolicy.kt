package com.sysalix.app.feature.guest

object GuestProfileRefreshPolicy {
    const val FIRST_RETRY_MS = 15_000L
    const val MAX_RETRY_MS = 5 * 60_000L

    /** Keep the current value when nothing was fetched. */
    fun hostReceivePrefsAvailable(current: Boolean, fetched: Boolean?): Boolean = fetched ?: current

    /** Doubling backoff from FIRST_RETRY_MS, capped at MAX_RETRY_MS. */
    fun retryDelayMs(attempt: Int): Long {
        // The doublings cap stops the shift from growing. Attempt 1 gives 15_000, attempt 5 gives
        // 240_000, and attempt 6 gives 480_000, capped to 300_000.
        val doublings = (attempt.coerceAtLeast(1) - 1).coerceAtMost(5)
        return (FIRST_RETRY_MS shl doublings).coerceAtMost(MAX_RETRY_MS)
    }
}
