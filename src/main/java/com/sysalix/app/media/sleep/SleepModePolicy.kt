/*
 * Decides whether the device should be asleep, checking in a fixed priority order: an emergency
 * flag, then a device-level manual mode, then a network-level manual mode or the forced flag, then
 * a daily time window in a configured zone. resolve is the central path. fromDomain first turns
 * the domain config into a ScheduleConfig, using parseTime and parseUntilEpochMs. activeManual
 * then drops manual modes that have expired, and isWithinWindow combined with
 * SleepMediaStateReconcile.scheduledWindowSleep settles the window case. nextDecisionEpochMs gives
 * the earliest future instant at which window boundaries or manual expiry times could change that
 * outcome. The object holds no state, so every result depends only on its arguments.
 */
package com.sysalix.app.media.sleep

import com.sysalix.app.domain.model.SleepScheduleConfig
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Priority helper for sleep-mode manual overrides.
 *
 * Defaults:
 * - Device local `follow`
 * - Network `follow` + not forced -> follow schedule
 * - Network `follow` + forced -> forced sleep override
 * - Device/network sleep or wake are explicit manual overrides
 * - An optional manual-until time clears that level back to `follow` after expiry
 */
object SleepModePolicy {
    /**
     * The three recognised manual modes; normaliseManual turns any other stored string into
     * follow.
     */
    const val MANUAL_FOLLOW = "follow"
    const val MANUAL_SLEEP = "sleep"
    const val MANUAL_WAKE = "wake"

    enum class Source {
        EMERGENCY,
        DEVICE_SLEEP,
        DEVICE_WAKE,
        NETWORK_SLEEP,
        NETWORK_WAKE,
        NETWORK_FORCED,
        MANUAL,
        DEVICE_SCHEDULE,
        NETWORK_SCHEDULE,
        NORMAL,
    }

    data class ManualOverride(
        val active: Boolean,
        val untilEpochMs: Long,
    )

    /**
     * Expiry fields hold epoch milliseconds, where 0L means no expiry time is set; timezone is a
     * zone ID that zoneId resolves.
     */
    data class ScheduleConfig(
        val enabled: Boolean = false,
        val start: LocalTime? = null,
        val end: LocalTime? = null,
        val timezone: String = "Europe/London",
        val source: String = "none",
        val inWindow: Boolean = false,
        val forced: Boolean = false,
        val networkManual: String = MANUAL_FOLLOW,
        val deviceManual: String = MANUAL_FOLLOW,
        val networkManualUntilEpochMs: Long = 0L,
        val deviceManualUntilEpochMs: Long = 0L,
        val sleeping: Boolean = false,
    )

    /**
     * Returns the input schedule alongside the outcome so callers can inspect both together.
     */
    data class Decision(
        val sleeping: Boolean,
        val source: Source,
        val schedule: ScheduleConfig,
    )

    /** Manual mode to persist: [MANUAL_SLEEP] for a sleep request, [MANUAL_WAKE] otherwise. */
    fun persistManualMode(wantSleep: Boolean): String =
        if (wantSleep) MANUAL_SLEEP else MANUAL_WAKE

    /**
     * Trims and lowercases first, so " Sleep " becomes "sleep"; null, blank or unrecognised values
     * fall back to follow.
     */
    fun normaliseManual(raw: String?): String {
        val normalized = raw?.trim()?.lowercase().orEmpty()
        return when (normalized) {
            MANUAL_SLEEP, MANUAL_WAKE, MANUAL_FOLLOW -> normalized
            else -> MANUAL_FOLLOW
        }
    }

    /**
     * Null, blank or unparseable strings all give 0L, which activeManual and nextDecisionEpochMs
     * read as no expiry time.
     */
    fun parseUntilEpochMs(raw: String?): Long {
        if (raw.isNullOrBlank()) return 0L
        return try {
            Instant.parse(raw).toEpochMilli()
        } catch (_: Throwable) {
            0L
        }
    }

    /**
     * With hasWindow false, sleep or wake stays in effect whatever the expiry says. With hasWindow
     * true, it needs a positive expiry still in the future: with until 1000, now 999 keeps the
     * mode, while now 1000 returns follow.
     */
    fun activeManual(
        mode: String?,
        untilEpochMs: Long,
        nowEpochMs: Long,
        hasWindow: Boolean,
    ): String {
        val normalized = normaliseManual(mode)
        if (normalized == MANUAL_FOLLOW) return MANUAL_FOLLOW
        if (!hasWindow) return normalized
        if (untilEpochMs <= 0L) return MANUAL_FOLLOW
        return if (nowEpochMs >= untilEpochMs) MANUAL_FOLLOW else normalized
    }

    fun resolve(
        emergencyActive: Boolean,
        manual: ManualOverride?,
        schedule: ScheduleConfig,
        nowEpochMs: Long = System.currentTimeMillis(),
        payloadInWindow: Boolean? = null,
        payloadSleeping: Boolean? = null,
    ): Decision {
        // Emergency outranks every override and forces the device awake, not asleep.
        if (emergencyActive) {
            return Decision(false, Source.EMERGENCY, schedule)
        }

        // Passing hasSchedule as hasWindow means a device manual mode lasts indefinitely only when
        // no schedule window exists; with a window it must carry a future expiry time.
        val hasSchedule = scheduleHasWindow(schedule)
        val deviceMode = activeManual(
            mode = schedule.deviceManual,
            untilEpochMs = schedule.deviceManualUntilEpochMs,
            nowEpochMs = nowEpochMs,
            hasWindow = hasSchedule,
        )
        when (deviceMode) {
            MANUAL_SLEEP -> return Decision(true, Source.DEVICE_SLEEP, schedule)
            MANUAL_WAKE -> return Decision(false, Source.DEVICE_WAKE, schedule)
        }

        // An explicit network manual value wins over the forced flag; forced alone is read as a
        // sleep request.
        val legacyForcedManual = when {
            normaliseManual(schedule.networkManual) != MANUAL_FOLLOW -> normaliseManual(schedule.networkManual)
            schedule.forced -> MANUAL_SLEEP
            else -> MANUAL_FOLLOW
        }
        // Here hasWindow depends on whether an expiry time exists, not on the schedule: without
        // one the network mode never lapses, and with one it ends at that instant.
        val networkMode = activeManual(
            mode = legacyForcedManual,
            untilEpochMs = schedule.networkManualUntilEpochMs,
            nowEpochMs = nowEpochMs,
            hasWindow = schedule.networkManualUntilEpochMs > 0L,
        )
        when (networkMode) {
            MANUAL_SLEEP -> return Decision(true, Source.NETWORK_SLEEP, schedule)
            MANUAL_WAKE -> return Decision(false, Source.NETWORK_WAKE, schedule)
        }

        if (!hasSchedule) {
            return Decision(false, Source.NORMAL, schedule)
        }
        // The non-null assertions hold because scheduleHasWindow was true, which needs both times
        // to be present.
        val inWindow = isWithinWindow(nowEpochMs, schedule.start!!, schedule.end!!, schedule.timezone)
        val sleep = SleepMediaStateReconcile.scheduledWindowSleep(
            localInWindow = inWindow,
            payloadInWindow = payloadInWindow,
            payloadSleeping = payloadSleeping,
        )
        // Explicit source strings pick the device or network label; any other sleeping result is
        // attributed to the network schedule.
        val source = when {
            schedule.source == "device_override" -> Source.DEVICE_SCHEDULE
            schedule.source == "network_default" -> Source.NETWORK_SCHEDULE
            sleep -> Source.NETWORK_SCHEDULE
            else -> Source.NORMAL
        }
        // An awake result reports NORMAL whatever source was computed.
        return Decision(sleep, if (sleep) source else Source.NORMAL, schedule)
    }

    /**
     * Without a domain schedule the roster flag is trusted as is. Emergency is detected from
     * either sleepKind or sleepSource, and it makes resolve return awake.
     */
    fun guestEffectiveSleeping(
        rosterSleeping: Boolean,
        sleepKind: String?,
        schedule: SleepScheduleConfig?,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): Boolean {
        if (schedule == null) return rosterSleeping
        val emergency = sleepKind == "emergency" || schedule.sleepSource == "emergency"
        return resolve(
            emergencyActive = emergency,
            manual = null,
            schedule = fromDomain(schedule),
            nowEpochMs = nowEpochMs,
        ).sleeping
    }

    /**
     * Times that cannot be parsed become null, which makes scheduleHasWindow false; bad expiry
     * strings become 0L.
     */
    fun fromDomain(config: SleepScheduleConfig): ScheduleConfig =
        ScheduleConfig(
            enabled = config.enabled,
            start = parseTime(config.start),
            end = parseTime(config.end),
            timezone = config.timezone,
            source = config.source,
            inWindow = config.inWindow,
            forced = config.forced,
            networkManual = config.networkManual,
            deviceManual = config.deviceManual,
            networkManualUntilEpochMs = parseUntilEpochMs(config.networkManualUntil),
            deviceManualUntilEpochMs = parseUntilEpochMs(config.deviceManualUntil),
            sleeping = config.sleeping,
        )

    /**
     * Each of today's start and end moves to tomorrow unless it lies strictly after now, and the
     * earlier of the two wins. Example: now 22:30 with a 22:00–07:00 window gives start tomorrow
     * 22:00 and end tomorrow 07:00, so the result is 07:00. This does not check enabled.
     */
    fun nextBoundaryEpochMs(
        nowEpochMs: Long,
        start: LocalTime?,
        end: LocalTime?,
        timezone: String,
    ): Long? {
        if (start == null || end == null) return null
        val zone = zoneId(timezone)
        val now = Instant.ofEpochMilli(nowEpochMs).atZone(zone)
        val today = now.toLocalDate()
        val startToday = today.atTime(start).atZone(zone)
        val endToday = today.atTime(end).atZone(zone)
        val candidates = mutableListOf<ZonedDateTime>()
        candidates.add(if (startToday.isAfter(now)) startToday else startToday.plusDays(1))
        candidates.add(if (endToday.isAfter(now)) endToday else endToday.plusDays(1))
        return candidates.minOrNull()?.toInstant()?.toEpochMilli()
    }

    /**
     * Collects the next window boundary plus any active manual expiry still in the future, and
     * returns the earliest, or null when there are none.
     */
    fun nextDecisionEpochMs(
        schedule: ScheduleConfig,
        nowEpochMs: Long,
    ): Long? {
        val candidates = mutableListOf<Long>()
        nextBoundaryEpochMs(nowEpochMs, schedule.start, schedule.end, schedule.timezone)?.let(candidates::add)
        // Uses the same activeManual arguments as resolve's device check, so an expiry counts only
        // while that mode is actually in force.
        if (activeManual(
                schedule.deviceManual,
                schedule.deviceManualUntilEpochMs,
                nowEpochMs,
                scheduleHasWindow(schedule),
            ) != MANUAL_FOLLOW &&
            schedule.deviceManualUntilEpochMs > nowEpochMs
        ) {
            candidates.add(schedule.deviceManualUntilEpochMs)
        }
        // Mirrors legacyForcedManual in resolve; both must derive the network mode identically or
        // the timing here drifts from the decision.
        val legacyNetwork = when {
            normaliseManual(schedule.networkManual) != MANUAL_FOLLOW -> normaliseManual(schedule.networkManual)
            schedule.forced -> MANUAL_SLEEP
            else -> MANUAL_FOLLOW
        }
        if (activeManual(
                legacyNetwork,
                schedule.networkManualUntilEpochMs,
                nowEpochMs,
                schedule.networkManualUntilEpochMs > 0L,
            ) != MANUAL_FOLLOW &&
            schedule.networkManualUntilEpochMs > nowEpochMs
        ) {
            candidates.add(schedule.networkManualUntilEpochMs)
        }
        return candidates.minOrNull()
    }

    fun scheduleHasWindow(schedule: ScheduleConfig): Boolean =
        schedule.enabled && schedule.start != null && schedule.end != null

    /**
     * Start is inclusive and end exclusive. When start is after end the window wraps midnight: for
     * 22:00–07:00, 23:00 and 06:59 are inside but 07:00 is not.
     */
    fun isWithinWindow(
        nowEpochMs: Long,
        start: LocalTime,
        end: LocalTime,
        timezone: String,
    ): Boolean {
        val zone = zoneId(timezone)
        val time = ZonedDateTime.ofInstant(Instant.ofEpochMilli(nowEpochMs), zone).toLocalTime()
        // Equal start and end counts as an empty window, not a 24-hour one.
        if (start == end) return false
        return if (start.isBefore(end)) {
            !time.isBefore(start) && time.isBefore(end)
        } else {
            !time.isBefore(start) || time.isBefore(end)
        }
    }

    /**
     * NETWORK_FORCED shares the network_sleep reason with NETWORK_SLEEP.
     */
    fun overrideReason(source: Source): String = when (source) {
        Source.EMERGENCY -> "emergency"
        Source.DEVICE_SLEEP -> "device_sleep"
        Source.DEVICE_WAKE -> "device_wake"
        Source.NETWORK_SLEEP, Source.NETWORK_FORCED -> "network_sleep"
        Source.NETWORK_WAKE -> "network_wake"
        Source.MANUAL -> "local_manual"
        Source.DEVICE_SCHEDULE -> "device_schedule"
        Source.NETWORK_SCHEDULE -> "network_schedule"
        Source.NORMAL -> "none"
    }

    /**
     * LocalTime.parse accepts ISO forms such as 22:00 or 22:00:30; a failed parse yields null
     * instead of throwing.
     */
    private fun parseTime(raw: String?): LocalTime? {
        if (raw.isNullOrBlank()) return null
        return runCatching { LocalTime.parse(raw) }.getOrNull()
    }

    /**
     * An unknown or malformed zone ID falls back to Europe/London instead of throwing.
     */
    fun zoneId(timezone: String): ZoneId =
        runCatching { ZoneId.of(timezone) }.getOrElse { ZoneId.of("Europe/London") }

    /** Sleep blocks guest media and host incoming audio; host publishing ignores sleep. */
    fun guestIncomingAudioAllowed(sleeping: Boolean, otherwise: Boolean): Boolean =
        if (sleeping) false else otherwise

    /**
     * Each guest gate forces false while sleeping and otherwise returns the caller's value
     * unchanged, as does the host incoming-audio gate.
     */
    fun guestShouldPublishMic(sleeping: Boolean, otherwise: Boolean): Boolean =
        if (sleeping) false else otherwise

    fun guestShouldPublishCamera(sleeping: Boolean, otherwise: Boolean): Boolean =
        if (sleeping) false else otherwise

    fun hostIncomingAudioAllowed(sleeping: Boolean, otherwise: Boolean): Boolean =
        if (sleeping) false else otherwise

    fun hostShouldPublishMic(sleeping: Boolean, otherwise: Boolean): Boolean = otherwise

    fun hostShouldPublishCamera(sleeping: Boolean, otherwise: Boolean): Boolean = otherwise
}
