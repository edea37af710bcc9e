/*
 * Computes exponential reconnect backoff: 1 s doubled per attempt and capped at 30 s, optionally
 * jittered.
 */
package com.sysalix.app.media.livekit

import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random

object ReconnectPolicy {
    const val BASE_DELAY_MS: Long = 1_000L
    const val MAX_DELAY_MS: Long = 30_000L

    fun delayForAttempt(
        attempt: Int,
        random: Random = Random.Default,
        jitter: Boolean = true,
    ): Long {
        // Attempts below 1 count as 1, so attempt 4 gives 8000 ms and attempt 6 or later gives
        // 30000 ms.
        val exponent = (attempt.coerceAtLeast(1) - 1).coerceAtMost(16)
        val capped = min(BASE_DELAY_MS.toDouble() * 2.0.pow(exponent), MAX_DELAY_MS.toDouble()).toLong()
        // Jitter scales by [0.5, 1.0), so attempt 4 yields 4000 to just under 8000 ms.
        return if (!jitter) capped else (capped * (0.5 + random.nextDouble() * 0.5)).toLong()
    }
}
