/*
 * Works out how many seconds remain on a timed camera or audio state and formats that count as
 * minutes and seconds. An absolute ISO `until` time is tried first, through parseUntilEpochMs and
 * remainingFromUntil, and a server-reported second count is the fallback. visibleRemaining turns
 * zero or negative counts into null, so null always means nothing left to show.
 */
package com.sysalix.app.feature.common

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException

/** Status + optimistic local countdowns. */
object TimedMediaCountdown {
    const val FOCUS_GRID_HINT_VISIBLE_MS = 8_000L

    fun formatRemaining(totalSeconds: Int): String = formatPauseCountdown(totalSeconds)

    fun remainingLine(totalSeconds: Int): String = "${formatRemaining(totalSeconds)} remaining"

    fun visibleRemaining(seconds: Int?): Int? = seconds?.takeIf { it > 0 }

    fun remainingFromUntil(untilIso: String?, nowEpochMs: Long = System.currentTimeMillis()): Int? {
        val untilMs = parseUntilEpochMs(untilIso) ?: return null
        // Integer division truncates, so 1999 ms left gives 1 second and 999 ms gives 0, which
        // becomes null.
        return visibleRemaining(((untilMs - nowEpochMs) / 1000L).toInt())
    }

    /**
     * An expired or unparsable `until` also yields null here, so the server count is then used,
     * for example null from the `until` time with a server count of 30 gives 30.
     */
    fun coalesceRemaining(
        serverRemainingSeconds: Int?,
        untilIso: String?,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): Int? = remainingFromUntil(untilIso, nowEpochMs) ?: visibleRemaining(serverRemainingSeconds)

    fun parseUntilEpochMs(untilIso: String?): Long? {
        if (untilIso.isNullOrBlank()) return null
        return try {
            // Handles UTC `Z` forms; OffsetDateTime covers offset forms that this call rejects,
            // and text neither accepts yields null.
            Instant.parse(untilIso).toEpochMilli()
        } catch (_: DateTimeParseException) {
            try {
                OffsetDateTime.parse(untilIso).toInstant().toEpochMilli()
            } catch (_: DateTimeParseException) {
                null
            }
        }
    }

    /**
     * Multiplies as Long before adding to now, and returns UTC ISO text that parseUntilEpochMs
     * reads back.
     */
    fun optimisticUntilIso(offMinutes: Int, now: Instant = Instant.now()): String =
        now.plusSeconds(offMinutes.toLong() * 60L).toString()

    /**
     * Counts down one step, but 1 or less yields null rather than 0, for example 2 gives 1 and 1
     * gives null.
     */
    fun tickRemaining(current: Int?): Int? = current?.takeIf { it > 1 }?.minus(1)

    /**
     * Per-second display update: prefer absolute `until` over stale [remainingSeconds],
     * then fall back to decrementing the API value.
     */
    fun displayTick(
        remainingSeconds: Int?,
        untilIso: String?,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): Int? = remainingFromUntil(untilIso, nowEpochMs) ?: tickRemaining(remainingSeconds)

    /** Shown only while time is still left. */
    fun showTimedStatusPanel(
        cameraRemainingSeconds: Int?,
        audioRemainingSeconds: Int?,
    ): Boolean = visibleRemaining(cameraRemainingSeconds) != null ||
        visibleRemaining(audioRemainingSeconds) != null

    /** Back/Focus hints: only when a grid return target exists. */
    fun showFocusGridHint(canReturnToGrid: Boolean): Boolean = canReturnToGrid
}

/** Minutes and seconds, e.g. 65 gives "1:05"; a negative count shows as "0:00". */
fun formatPauseCountdown(seconds: Int): String {
    val total = seconds.coerceAtLeast(0)
    // Minutes are not capped at 59, so 3725 seconds gives "62:05".
    return "${total / 60}:${(total % 60).toString().padStart(2, '0')}"
}
