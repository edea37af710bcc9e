/*
 * Runs the real MainActivity under Robolectric against a StandInServer, with the app enrolled as
 * the Host before every test. The test enrols two Guests through their own API clients, edits the
 * server's device records directly, then acts as a Guest through those clients and as the Host
 * through Compose clicks. Each step waits for the text that the app's asynchronous updates put on
 * screen. The base URL has to be set before the Host enrols, so that enrolment reaches this
 * server.
 */
package com.sysalix.app.feature.host

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sysalix.app.MainActivity
import com.sysalix.app.SysaLixApp
import com.sysalix.app.core.network.HttpClientFactory
import com.sysalix.app.data.api.SysaLixApi
import com.sysalix.app.data.repository.SysaLixRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sysalix.standin.SetupCodeSpec
import sysalix.standin.StandInBackend
import sysalix.standin.StandInServer

/** The Host screen's own tiles and controls, from the start command as an enrolled Host, on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class HostScreenTest {
    /**
     * The rule is empty because ActivityScenario launches the activity itself, and the rule only
     * finds and drives its composition.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        // One Host code and two Guest codes, all in the same network, so the Host's grid shows
        // both Guests.
        val codes = listOf(
            SetupCodeSpec("HAAAA22222", "HOST", "Front Desk", "Sunrise"),
            SetupCodeSpec("GAAAA22222", "GUEST", "Anna", "Sunrise"),
            SetupCodeSpec("GBBBB22222", "GUEST", "Ben", "Sunrise"),
        )
        server = StandInServer(StandInBackend(codes, advancedPin = "1234", kioskExitPin = "4321")).start()
        val app = ApplicationProvider.getApplicationContext<SysaLixApp>()
        app.identityStore.setBackendBaseUrl(server.baseUrl)
        runBlocking { app.repository.enrol("HAAAA22222") }
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Waits up to 10 s because screen updates arrive asynchronously after backend changes; a
     * timeout fails the test.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun enrolGuest(code: String): SysaLixRepository {
        val credential = runBlocking {
            // Enrolment runs before any credential exists, so this client's credential provider
            // returns null.
            SysaLixApi(HttpClientFactory.create({ null }, { null })) { server.baseUrl }.enrol(code)
        }.deviceCredential
        // A second client is built around the returned deviceCredential, so later repository calls
        // act as that Guest rather than as the Host.
        return SysaLixRepository(SysaLixApi(HttpClientFactory.create({ credential }, { null })) { server.baseUrl })
    }

    @Test
    fun gridTilesShowEachGuestsStatusAndTheControlsReachTheViewModel() {
        val anna = enrolGuest("GAAAA22222")
        enrolGuest("GBBBB22222")
        // Device records are edited under the backend's lock, the same lock other tests hold while
        // reading them, so no request sees a half-made change.
        synchronized(server.backend) {
            val now = System.currentTimeMillis()
            // Fresh lastSeenMs on every device, so both Guests count as online.
            server.backend.devices.forEach { it.lastSeenMs = now }
            // Ben is paused for ten minutes and Anna's camera is off; these give the "Paused" and
            // "Camera Off" lines waited for below.
            server.backend.devices.single { it.displayName == "Ben" }.pausedUntilMs = now + 600_000
            server.backend.devices.single { it.displayName == "Anna" }.camera.on = false
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            // Each grid tile merges its name and status line into one node.
            compose.waitUntil(10_000) {
                listOf("Anna" to "Camera Off", "Ben" to "Paused").all { (name, line) ->
                    compose.onAllNodes(hasText(name) and hasText(line)).fetchSemanticsNodes().isNotEmpty()
                }
            }
            // Anna raises an emergency through her own client; the Host must show it as active,
            // and then as acknowledged after its own click.
            runBlocking { anna.guestEmergency() }
            waitForText("Emergency · Anna · Active")
            compose.onNodeWithText("Acknowledge").performClick()
            waitForText("Emergency · Anna · Acknowledged")
            runBlocking { anna.guestCall() }
            waitForText("Answer")
            compose.onNodeWithText("Answer").performClick()
            // The call counts as answered once no "Answer" node remains.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Answer").fetchSemanticsNodes().isEmpty() }
            // Pause and sleep are toggles: the opposite label appearing confirms that the action
            // went through.
            compose.onNodeWithText("Pause").performClick()
            waitForText("Unpause")
            compose.onNodeWithText("Menu").performClick()
            compose.onNodeWithText("Sleep now").performClick()
            waitForText("Wake now")
        }
    }
}
