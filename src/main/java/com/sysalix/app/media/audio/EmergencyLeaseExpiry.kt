package com.sysalix.app.media.audio

/**
 * Expiry/grace math for emergency-call room audio leases.
 */
object EmergencyLeaseExpiry {
    const val GRACE_MS = 1_000L

    /** True only while polling targets this device and the lease (plus grace) is provably unexpired. */
    fun stillTargeted(
        pollTargeting: Boolean,
        leaseExpiresAtIso: String?,
        nowEpochMs: Long = System.currentTimeMillis(),
        graceMs: Long = GRACE_MS,
    ): Boolean {
        // No targeting means false regardless of the lease. An unparseable lease is also false.
        if (!pollTargeting) return false
        val leaseEnd = CallRingPolicy.parseEpochMs(leaseExpiresAtIso) ?: return false
        // Negative grace counts as 0. A lease ending at T with 1,000 ms grace stays targeted
        // through T+999 ms.
        return nowEpochMs < leaseEnd + graceMs.coerceAtLeast(0L)
    }

    /** Delay until the lease plus grace expires; null when the lease expiry cannot be parsed. */
    fun delayUntilExpiryMs(
        leaseExpiresAtIso: String?,
        nowEpochMs: Long = System.currentTimeMillis(),
        graceMs: Long = GRACE_MS,
    ): Long? {
        val leaseEnd = CallRingPolicy.parseEpochMs(leaseExpiresAtIso) ?: return null
        val fireAt = leaseEnd + graceMs.coerceAtLeast(0L)
        // A lease ending 300 ms from now gives a 1,300 ms delay. A past fire time gives 0.
        return (fireAt - nowEpochMs).coerceAtLeast(0L)
    }
}
