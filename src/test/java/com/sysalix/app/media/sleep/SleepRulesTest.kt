/*
 * Checks the pure sleep rules with UTC epoch times. The window test covers inclusion, midnight
 * wrap, time-zone conversion and the next boundary. The precedence test runs
 * SleepModePolicy.resolve over emergency, device and network manual settings, a forced flag and
 * the scheduled window. The tile test checks how GuestSleepChrome rewrites each guest tile's
 * sleeping flag and finds their earliest next boundary.
 */
package com.sysalix.app.media.sleep

import com.sysalix.app.domain.model.GuestTile
import com.sysalix.app.domain.model.SleepScheduleConfig
import java.time.LocalTime
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SleepRulesTest {
    private fun at(iso: String): Long = ZonedDateTime.parse(iso).toInstant().toEpochMilli()
    private val start = LocalTime.of(22, 0)
    private val end = LocalTime.of(6, 0)

    @Test
    fun windowWrapsMidnightStartInclusiveEndExclusiveInItsTimezone() {
        // 22:00 is inside and 05:59 is inside, but 06:00 is outside, so the start is inclusive and
        // the end exclusive.
        assertTrue(SleepModePolicy.isWithinWindow(at("2026-12-16T22:00:00Z"), start, end, "UTC"))
        assertTrue(SleepModePolicy.isWithinWindow(at("2026-12-17T05:59:00Z"), start, end, "UTC"))
        assertFalse(SleepModePolicy.isWithinWindow(at("2026-12-17T06:00:00Z"), start, end, "UTC"))
        // When start equals end the window is empty, not the whole day.
        assertFalse(SleepModePolicy.isWithinWindow(at("2026-12-16T12:00:00Z"), start, start, "UTC"))
        // 21:30 UTC is 22:30 in Berlin; an unknown zone falls back to London (UTC in December).
        assertTrue(SleepModePolicy.isWithinWindow(at("2026-12-16T21:30:00Z"), start, end, "Europe/Berlin"))
        assertFalse(SleepModePolicy.isWithinWindow(at("2026-12-16T21:30:00Z"), start, end, "Mars/Base"))
        // From exactly 22:00 the next boundary is the 06:00 end on the following day.
        assertEquals(
            at("2026-12-17T06:00:00Z"),
            SleepModePolicy.nextBoundaryEpochMs(at("2026-12-16T22:00:00Z"), start, end, "UTC"),
        )
    }

    @Test
    fun precedenceIsEmergencyThenDeviceThenNetworkThenSchedule() {
        val now = at("2026-12-16T23:00:00Z")
        val window = SleepModePolicy.ScheduleConfig(enabled = true, start = start, end = end, timezone = "UTC")
        // With no emergency and no override, 23:00 inside the window sleeps.
        assertTrue(SleepModePolicy.resolve(false, null, window, now).sleeping)
        assertEquals(SleepModePolicy.Source.EMERGENCY, SleepModePolicy.resolve(true, null, window, now).source)
        // A manual wake whose until-time equals now has lapsed, so the schedule decides again.
        val wakeUntilLapsed = window.copy(deviceManual = "wake", deviceManualUntilEpochMs = now)
        assertEquals(SleepModePolicy.Source.NETWORK_SCHEDULE, SleepModePolicy.resolve(false, null, wakeUntilLapsed, now).source)
        // "WAKE " still matches after trimming and case folding. While its until-time is in the
        // future, it beats forced sleep.
        val wake = window.copy(deviceManual = "WAKE ", deviceManualUntilEpochMs = now + 1, forced = true)
        assertEquals(SleepModePolicy.Source.DEVICE_WAKE, SleepModePolicy.resolve(false, null, wake, now).source)
        // forced=true with no window gives NETWORK_SLEEP, and a network manual "wake" overrides
        // it.
        val forcedNoWindow = SleepModePolicy.ScheduleConfig(forced = true)
        assertEquals(SleepModePolicy.Source.NETWORK_SLEEP, SleepModePolicy.resolve(false, null, forcedNoWindow, now).source)
        val networkWake = forcedNoWindow.copy(networkManual = "wake")
        assertFalse(SleepModePolicy.resolve(false, null, networkWake, now).sleeping)
    }

    @Test
    fun guestTilesDimByTheirOwnScheduleAndEmergencyLiftsIt() {
        val night = SleepScheduleConfig(enabled = true, start = "22:00", end = "06:00", timezone = "UTC")
        fun tile(id: String, sleeping: Boolean, kind: String?, schedule: SleepScheduleConfig?) = GuestTile(
            memberId = id, displayName = id, deviceUid = id, identity = id, isOnline = true,
            cameraEnabled = true, microphoneEnabled = true, isEnabled = true,
            sleeping = sleeping, sleepKind = kind, sleepSchedule = schedule,
        )
        // Tile a is awake, but its own schedule covers 23:00, so it dims. Tile b stays asleep with
        // no schedule. Tile c's emergency kind clears its sleeping flag despite its schedule.
        val guests = listOf(
            tile("a", false, null, night),
            tile("b", true, null, null),
            tile("c", true, "emergency", night),
        )
        val now = at("2026-12-16T23:00:00Z")
        assertEquals(listOf(true, true, false), GuestSleepChrome.apply(guests, now).map { it.sleeping })
        // The earliest next boundary across the tiles is the 06:00 end of the shared window.
        assertEquals(at("2026-12-17T06:00:00Z"), GuestSleepChrome.nextBoundaryEpochMs(guests, now))
    }
}
