/*
 * Pins the countdown text and tick rules: formatPauseCountdown prints unpadded minutes and
 * two-digit seconds, clamping negatives to 0:00, and TimedMediaCountdown picks the number shown
 * each tick.
 */
package com.sysalix.app.feature.common

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TimedMediaCountdownTest {

    @Test
    fun pauseCountdownShowsMinutesAndSeconds() {
        assertEquals("0:00", formatPauseCountdown(0))
        assertEquals("0:09", formatPauseCountdown(9))
        assertEquals("1:05", formatPauseCountdown(65))
        assertEquals("30:00", formatPauseCountdown(1800))
        assertEquals("0:00", formatPauseCountdown(-3))
        assertEquals("4:59 remaining", TimedMediaCountdown.remainingLine(299))
    }

    @Test
    fun displayTickPrefersTheUntilTimeAndHidesAtZero() {
        val now = 1_000_000L
        val until = java.time.Instant.ofEpochMilli(now + 90_500).toString()
        // An until time 90 500 ms ahead gives 90, so the fraction is dropped; with no until time,
        // 10 remaining shows 9.
        assertEquals(90, TimedMediaCountdown.displayTick(remainingSeconds = 10, untilIso = until, nowEpochMs = now))
        assertEquals(9, TimedMediaCountdown.displayTick(remainingSeconds = 10, untilIso = null, nowEpochMs = now))
        assertNull(TimedMediaCountdown.displayTick(remainingSeconds = 1, untilIso = "garbage", nowEpochMs = now))
        // An until time already past leaves the remaining count as it is.
        assertEquals(5, TimedMediaCountdown.coalesceRemaining(5, "1970-01-01T00:00:00Z", now))
    }
}
