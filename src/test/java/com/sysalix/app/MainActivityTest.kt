package com.sysalix.app

import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sysalix.app.data.api.ApiException
import com.sysalix.app.feature.setup.SetupEnrolmentErrors
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sysalix.standin.SetupCodeSpec
import sysalix.standin.StandInBackend
import sysalix.standin.StandInServer

/** The app shell through MainActivity as SysaLixApp starts it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StandInServer
    private val app get() = ApplicationProvider.getApplicationContext<SysaLixApp>()

    @Before
    fun setUp() {
        val codes = listOf(
            SetupCodeSpec("GAAAA22222", "GUEST", "Anna", "Sunrise"),
            SetupCodeSpec("HAAAA22222", "HOST", "Front Desk", "Sunrise"),
        )
        server = StandInServer(StandInBackend(codes, "1234", "4321")).start()
        app.identityStore.setBackendBaseUrl(server.baseUrl)
    }

    @After
    fun tearDown() = server.stop()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    /** Runs the main looper until [tag] (or [text]) shows, while the app's backend calls go on. */
    private fun waitFor(tag: String? = null, text: String? = null) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle()
        (tag != null && compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()) ||
            (text != null && compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty())
    }

    private fun enrol(code: String) {
        compose.onNodeWithTag("setup_code").performTextReplacement(code)
        compose.onNodeWithTag("setup_enrol_button").performClick()
    }

    @Test
    fun launchShowsStartingThenSetupAndTheCodeFieldFormats() {
        // A credential the backend does not know: "me" answers 401, which sends the device to Setup. The
        // backend is held meanwhile, so the start screen stays up until it answers.
        app.identityStore.setDeviceCredential("stale")
        val scenario = synchronized(server.backend) {
            launch().also { compose.onNodeWithText("Starting SysaLix…").assertExists() }
        }
        scenario.use {
            waitFor("setup_root")
            compose.onNodeWithTag("setup_enrol_button").assertIsNotEnabled()
            compose.onNodeWithTag("setup_code").performTextReplacement("abcde1fghjkImn")
            compose.onNodeWithText("ABCDE-FGHJK").assertExists()
            compose.onNodeWithTag("setup_enrol_button").assertIsEnabled()
        }
    }

    @Test
    fun enrolmentFailureShowsTheMessageAndKeepsTheCodeThenAGuestCodeLeavesSetup() {
        launch().use {
            waitFor("setup_root")
            enrol("ZZZZZ99999")
            waitFor(text = SetupEnrolmentErrors.INVALID_CODE)
            compose.onNodeWithText("ZZZZZ-99999").assertExists()
            enrol("GAAAA22222")
            waitFor(text = "Waiting for Host")
            assertTrue(compose.onAllNodesWithTag("setup_root").fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun aHostCodeOpensTheHostScreen() {
        launch().use {
            waitFor("setup_root")
            enrol("HAAAA22222")
            waitFor(text = "Hold to Talk")
        }
    }

    @Test
    fun aDisabledDeviceIsBlockedAndResetClearsItsUid() {
        runBlocking { app.repository.enrol("GAAAA22222") }
        server.backend.devices.single().revoked = "access_denied"
        launch().use {
            waitFor("blocked_screen")
            compose.onNodeWithText("RETRY").performClick()
            waitFor("blocked_screen")
            compose.onNodeWithText("Reset this device").performClick()
            waitFor("blocked_screen")
            assertNull(app.identityStore.getDeviceUid())
        }
    }

    @Test
    fun unreachableBackendWithoutCachedRoleShowsTheErrorScreen() {
        app.identityStore.setDeviceCredential("credential")
        app.identityStore.setDeviceUid("uid-1")
        server.stop()
        launch().use {
            waitFor("error_screen")
            compose.onNodeWithTag("error_retry").performClick()
            waitFor("error_screen")
            compose.onNodeWithTag("error_open_setup").performClick()
            waitFor("error_screen")
            assertNull(app.identityStore.getDeviceUid())
        }
    }

    @Test
    fun theAccessGateReplacesEveryRouteAndDismissingResetsIt() {
        app.identityStore.setDeviceCredential("credential")
        launch().use {
            app.accessMonitor.recordFailure(ApiException("gone", 401, "unenrolled"))
            waitFor(text = "no longer enrolled")
            compose.onNodeWithText("RETRY").performClick()
            waitFor("setup_root")
            assertFalse(app.identityStore.isEnrolled())
        }
    }
}
