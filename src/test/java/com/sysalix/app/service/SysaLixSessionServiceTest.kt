/*
 * Checks the session service's static start and stop helpers under a plain Application. start must
 * record a start intent for this service. Running that intent through a built service must put it
 * in the foreground with the expected notification title, text and channel, and stop must record a
 * stop intent for the same component.
 */
package com.sysalix.app.service

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SysaLixSessionServiceTest {

    @Test
    fun startRunsInForegroundWithItsNotificationAndStopEndsIt() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        SysaLixSessionService.start(app)
        // Robolectric only records the start intent, so the test reads it back here.
        val started = shadowOf(app).nextStartedService
        assertEquals(SysaLixSessionService::class.java.name, started.component?.className)

        // Robolectric does not run recorded services, so the recorded intent is passed to
        // buildService. startCommand runs onStartCommand with flags 0 and start id 1.
        val controller = Robolectric.buildService(SysaLixSessionService::class.java, started).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        val notification = shadowOf(service.lastForegroundNotification)
        assertEquals("SysaLix is connected", notification.contentTitle)
        assertEquals("Keeping the video session ready.", notification.contentText)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is looked up by the id the foreground notification carries.
        assertEquals("SysaLix session", manager.getNotificationChannel(service.lastForegroundNotification.channelId).name)
        assertFalse(service.isForegroundStopped)

        SysaLixSessionService.stop(app)
        assertEquals(SysaLixSessionService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }
}
