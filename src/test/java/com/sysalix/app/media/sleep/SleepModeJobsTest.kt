/*
 * Drives the app's sleep-mode controller under Robolectric through a clock lambda the test sets. A
 * schedule goes in, and the test reads the UI state, the camera, mic and audio gates, the window
 * brightness, and the boundary alarm left in AlarmManager. The controller reads clockMs whenever
 * it applies, recomputes or handles a boundary, so each test moves the clock before those calls.
 * Both tests use the one sleepMode instance on the app, and each sets the role first.
 */
package com.sysalix.app.media.sleep

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sysalix.app.SysaLixApp
import com.sysalix.app.domain.model.DeviceRole
import com.sysalix.app.domain.model.SleepScheduleConfig
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = SysaLixApp::class)
class SleepModeJobsTest {
    private val app = ApplicationProvider.getApplicationContext<SysaLixApp>()
    private val sleep = app.sleepMode
    private val alarms = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    /**
     * The window is 22:00 to 06:00 UTC and wraps midnight. With a network_default source it
     * resolves to NETWORK_SCHEDULE.
     */
    private val night = SleepScheduleConfig(
        enabled = true, start = "22:00", end = "06:00", timezone = "UTC", source = "network_default",
    )

    /**
     * Parses an ISO time with an offset into epoch milliseconds.
     */
    private fun at(iso: String): Long = ZonedDateTime.parse(iso).toInstant().toEpochMilli()

    @Test
    fun scheduleSleepsInsideTheWindowAndTheBoundaryAlarmWakesOutside() {
        app.sessionRole = DeviceRole.GUEST
        // A real activity is attached so the controller has a window whose brightness it can set.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        sleep.attachActivity(activity)
        // 23:00 UTC falls inside the 22:00–06:00 window.
        sleep.clockMs = { at("2026-12-16T23:00:00Z") }
        sleep.applySchedule(night)
        assertTrue(sleep.ui.value.sleeping)
        assertEquals(SleepModePolicy.Source.NETWORK_SCHEDULE, sleep.ui.value.source)
        assertEquals("Camera and sound are resting. Calls and emergency still work.", sleep.ui.value.roleHint)
        // A sleeping guest is refused its camera, its mic and incoming audio.
        assertFalse(sleep.publishCameraAllowed(true))
        assertFalse(sleep.publishMicAllowed(true))
        assertFalse(sleep.incomingAudioAllowed(true))
        assertEquals(SleepDisplayController.SLEEP_BRIGHTNESS, activity.window.attributes.screenBrightness, 0.001f)
        // The wake alarm is set 50 ms past the 06:00 end of the window.
        val wakeAlarm = shadowOf(alarms).peekNextScheduledAlarm()!!
        assertEquals(at("2026-12-17T06:00:00.050Z"), wakeAlarm.triggerAtMs)

        // The clock moves to the alarm's trigger time before the alarm fires, because handling it
        // reads the clock.
        sleep.clockMs = { wakeAlarm.triggerAtMs }
        wakeAlarm.operation!!.send()
        // Sending the PendingIntent only queues the broadcast. Idling the main looper runs the
        // handler.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(sleep.ui.value.sleeping)
        assertTrue(sleep.publishCameraAllowed(true))
        assertEquals(SleepDisplayController.FULL_BRIGHTNESS, activity.window.attributes.screenBrightness, 0.001f)
        // Once awake, the next alarm is the following start, again 50 ms past 22:00.
        assertEquals(at("2026-12-17T22:00:00.050Z"), shadowOf(alarms).peekNextScheduledAlarm()!!.triggerAtMs)
    }

    @Test
    fun manualToggleHoldsUntilTheNextBoundaryAndEmergencyWakes() {
        app.sessionRole = DeviceRole.HOST
        sleep.clockMs = { at("2026-12-16T12:00:00Z") }
        sleep.applySchedule(night)
        assertFalse(sleep.ui.value.sleeping)

        // toggleManual returns the new state. A host that is put to sleep keeps publishing its
        // camera, but incoming audio is muted.
        assertEquals("sleep", sleep.toggleManual())
        assertTrue(sleep.ui.value.sleeping)
        assertEquals(SleepModePolicy.Source.DEVICE_SLEEP, sleep.ui.value.source)
        // A sleeping host stays visible but hears nothing.
        assertTrue(sleep.publishCameraAllowed(true))
        assertFalse(sleep.incomingAudioAllowed(true))

        // A manual wake at noon still holds at 21:59, one minute before the next boundary.
        assertEquals("wake", sleep.toggleManual())
        sleep.clockMs = { at("2026-12-16T21:59:00Z") }
        sleep.recompute()
        assertEquals(SleepModePolicy.Source.DEVICE_WAKE, sleep.ui.value.source)
        // At 22:00 the toggle lapses and the schedule decides again.
        sleep.clockMs = { at("2026-12-16T22:00:00.050Z") }
        // The boundary handler drops the manual toggle, so the schedule puts the host to sleep.
        sleep.onBoundaryFired()
        assertTrue(sleep.ui.value.sleeping)

        // Emergency overrides the schedule: the host wakes at once with source EMERGENCY.
        sleep.setEmergencyActive(true)
        assertFalse(sleep.ui.value.sleeping)
        assertEquals(SleepModePolicy.Source.EMERGENCY, sleep.ui.value.source)
    }
}
