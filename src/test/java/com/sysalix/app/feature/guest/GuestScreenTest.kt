/*
 * Runs MainActivity under Robolectric as an enrolled Guest and clicks through the Guest screen's
 * Compose UI, checking what it shows and that the drawer's reset drops the enrolment. The server
 * is started when the test instance is built, before any enrolment, and stopped in tearDown after
 * the media controller is disposed. Text waits go through until and shown, which advance the main
 * looper while the server answers on its own threads.
 */
package com.sysalix.app.feature.guest

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sysalix.app.MainActivity
import com.sysalix.app.SysaLixApp
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sysalix.standin.Call
import sysalix.standin.SetupCodeSpec
import sysalix.standin.StandInBackend
import sysalix.standin.StandInServer

/**
 * The Guest screen's dock, call overlay and drawer, started as an enrolled Guest through MainActivity
 * against the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class GuestScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Built with each test instance, so every test gets a fresh StandInBackend holding the Guest
     * and Host codes, with the advanced PIN and then the kiosk-exit PIN.
     */
    private val server = StandInServer(
        StandInBackend(
            listOf(SetupCodeSpec("GAAAA22222", "GUEST", "Anna", "Sunrise"), SetupCodeSpec("HAAAA22222", "HOST", "Front Desk", "Sunrise")),
            "1234",
            "4321",
        ),
    ).start()

    @After
    fun tearDown() {
        ApplicationProvider.getApplicationContext<SysaLixApp>().liveKitController.dispose()
        server.stop()
    }

    /**
     * Unlike the job tests' until, done is checked before the looper runs, so a condition already
     * true returns without idling.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /**
     * A missing node makes assertExists throw, which runCatching turns into false so the check can
     * be polled.
     */
    private fun shown(text: String) = runCatching { compose.onNodeWithText(text).assertExists() }.isSuccess

    @Test
    fun dockCallOverlayAndDrawerControlsReachTheViewModel() {
        val app = ApplicationProvider.getApplicationContext<SysaLixApp>()
        app.identityStore.setBackendBaseUrl(server.baseUrl)
        // Host first, then Guest, so devices.last() is the Guest and the app runs as it.
        runBlocking { app.repository.enrol("HAAAA22222") }
        runBlocking { app.repository.enrol("GAAAA22222") }
        val guest = server.backend.devices.last()
        ActivityScenario.launch(MainActivity::class.java).use {
            // An incoming Host call shows the overlay; Answer answers it.
            synchronized(server.backend) { guest.network.calls += Call("call-h", true, guest, System.currentTimeMillis() + 60_000) }
            until { shown("Front Desk is calling") }
            compose.onNodeWithText("Answer").performClick()
            until { !shown("Front Desk is calling") }
            // Call turns into Stop Call while the call is pending and back once it is stopped.
            compose.onNodeWithText("Call").performClick()
            until { shown("Stop Call") }
            compose.onNodeWithText("Stop Call").performClick()
            until { shown("Call") }
            compose.onNodeWithText("Audio").performClick()
            until { shown("My Audio") }
            compose.onNodeWithText("Off").performClick()
            // The dock's Audio control merges its label and its On/Off line.
            until { runCatching { compose.onNode(hasText("Audio") and hasText("Off")).assertExists() }.isSuccess }
            compose.onNodeWithText("Pause").performClick()
            until { shown("Unpause") }
            // Drawer: advanced settings behind the PIN, then reset / re-enrol drops the enrolment.
            compose.onNodeWithText("Menu").performClick()
            compose.onNodeWithText("Settings").performClick()
            compose.onNodeWithText("Advanced").performClick()
            compose.onNodeWithText("Enter PIN").performTextInput("1234")
            compose.onNodeWithText("Unlock").performClick()
            until { shown("Hide Advanced Settings") }
            // The reset buttons sit lower in the drawer, so each is scrolled into view before the
            // click; the reset takes effect with no wait.
            compose.onNodeWithText("Reset / re-enrol").performScrollTo().performClick()
            compose.onNodeWithText("Yes, reset this tablet").performScrollTo().performClick()
            assertFalse(app.identityStore.isEnrolled())
        }
    }
}
