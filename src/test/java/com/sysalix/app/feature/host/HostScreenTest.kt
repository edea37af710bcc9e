package com.sysalix.app.feature.host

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
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sysalix.standin.SetupCodeSpec
import sysalix.standin.StandInBackend
import sysalix.standin.StandInServer

/** The Host screen's own controls, from the start command as an enrolled Host, on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class HostScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        val codes = listOf(
            SetupCodeSpec("HAAAA22222", "HOST", "Front Desk", "Sunrise"),
            SetupCodeSpec("GAAAA22222", "GUEST", "Anna", "Sunrise"),
        )
        server = StandInServer(StandInBackend(codes, advancedPin = "1234", kioskExitPin = "4321")).start()
        val app = ApplicationProvider.getApplicationContext<SysaLixApp>()
        app.identityStore.setBackendBaseUrl(server.baseUrl)
        runBlocking { app.repository.enrol("HAAAA22222") }
    }

    @After
    fun tearDown() = server.stop()

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun emergencyRowAndDockDriveTheBackend() {
        val credential = runBlocking {
            SysaLixApi(HttpClientFactory.create({ null }, { null })) { server.baseUrl }.enrol("GAAAA22222")
        }.deviceCredential
        val anna = SysaLixRepository(SysaLixApi(HttpClientFactory.create({ credential }, { null })) { server.baseUrl })
        runBlocking { anna.guestEmergency() }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("Emergency · Anna · Active")
            compose.onNodeWithText("Acknowledge").performClick()
            waitForText("Emergency · Anna · Acknowledged")
            runBlocking { anna.guestCall() }
            waitForText("Answer")
            compose.onNodeWithText("Answer").performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Answer").fetchSemanticsNodes().isEmpty() }
            assertEquals("answered", server.backend.devices[0].network.calls.single().status)
            compose.onNodeWithText("Pause").performClick()
            compose.waitUntil(10_000) { server.backend.devices[0].pausedUntilMs != null }
            compose.onNodeWithText("Menu").performClick()
            waitForText("Sunrise")
            compose.onNodeWithText("Sleep now").performClick()
            compose.waitUntil(10_000) { server.backend.devices[0].sleepManual == "sleep" }
        }
    }
}
