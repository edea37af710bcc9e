/*
 * Drives MainActivity under Robolectric against a fresh local HTTP backend per test, seeded with
 * one GUEST and one HOST setup code, and checks where the app's start routing lands: Setup, the
 * Guest waiting screen, the Host screen, the blocked screen or the error screen. Each test
 * prepares the identity store or the server first, then launches, then polls for a tag or text
 * while the main looper is advanced, since backend replies arrive over time.
 */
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
import com.sysalix.app.feature.setup.SetupEnrolmentErrors
import java.time.Duration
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
    /**
     * An empty rule: each test launches the activity itself, after it has set up the store and the
     * server.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StandInServer
    /**
     * A getter, so every use reads the application Robolectric built for the current test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<SysaLixApp>()

    @Before
    fun setUp() {
        val codes = listOf(
            SetupCodeSpec("GAAAA22222", "GUEST", "Anna", "Sunrise"),
            SetupCodeSpec("HAAAA22222", "HOST", "Front Desk", "Sunrise"),
        )
        // The last two arguments are the advanced and kiosk exit PINs, the same constructor that
        // BackendJobsTest calls with named arguments.
        server = StandInServer(StandInBackend(codes, "1234", "4321")).start()
        app.identityStore.setBackendBaseUrl(server.baseUrl)
    }

    @After
    fun tearDown() = server.stop()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    /**
     * Runs the main looper, its clock 100 ms further each round (so the app's polls run), until [tag] (or [text])
     * shows, while the app's backend calls go on.
     */
    private fun waitFor(tag: String? = null, text: String? = null) = compose.waitUntil(15_000) {
        // Robolectric's main looper is paused, so without this delayed posts such as polls would
        // never run; 15 000 ms is the real-time limit for the whole wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        (tag != null && compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()) ||
            (text != null && compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty())
    }

    private fun enrol(code: String) {
        // Replacing rather than appending means a second enrol does not keep the first code's
        // text.
        compose.onNodeWithTag("setup_code").performTextReplacement(code)
        compose.onNodeWithTag("setup_enrol_button").performClick()
    }

    @Test
    fun launchShowsStartingThenSetupAndTheCodeFieldFormats() {
        // A credential the backend does not know: "me" answers 401, which sends the device to Setup. The
        // backend is held meanwhile, so the start screen stays up until it answers.
        app.identityStore.setDeviceCredential("stale")
        val scenario = synchronized(server.backend) {
            // The assertion runs inside the lock, so the 401 can only be handled after the start
            // screen has been seen.
            launch().also { compose.onNodeWithText("Starting SysaLix…").assertExists() }
        }
        scenario.use {
            waitFor("setup_root")
            compose.onNodeWithTag("setup_enrol_button").assertIsNotEnabled()
            // The expected text shows the input uppercased, split by a hyphen after five
            // characters, with some of the typed characters not kept; the button was disabled for
            // the empty field and is enabled after this.
            compose.onNodeWithTag("setup_code").performTextReplacement("abcde1fghjkImn")
            compose.onNodeWithText("ABCDE-FGHJK").assertExists()
            compose.onNodeWithTag("setup_enrol_button").assertIsEnabled()
        }
    }

    @Test
    fun enrolmentFailureShowsTheMessageAndKeepsTheCodeThenAGuestCodeLeavesSetup() {
        launch().use {
            waitFor("setup_root")
            // A code the server was not given, so enrolment is refused; the code stays in the
            // field, shown formatted.
            enrol("ZZZZZ99999")
            waitFor(text = SetupEnrolmentErrors.INVALID_CODE)
            compose.onNodeWithText("ZZZZZ-99999").assertExists()
            enrol("GAAAA22222")
            waitFor(text = "Waiting for Host")
            // Reaching the Guest screen removes Setup entirely, which is why no setup_root node is
            // left.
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
    fun aDisabledDeviceIsBlockedResetClearsItsUidAndRetryAsksAgain() {
        // Enrols through the repository before launch, so the activity starts already enrolled.
        runBlocking { app.repository.enrol("GAAAA22222") }
        val device = server.backend.devices.single()
        // Marks the server's only device with the access_denied code, which the app shows as the
        // blocked screen.
        device.revoked = "access_denied"
        launch().use {
            waitFor("blocked_screen")
            compose.onNodeWithText("Reset this device").performClick()
            waitFor("blocked_screen")
            // Reset keeps the blocked screen up but clears the stored uid.
            assertNull(app.identityStore.getDeviceUid())
            // With the mark lifted, RETRY leads on to the Guest screen.
            device.revoked = null
            compose.onNodeWithText("RETRY").performClick()
            waitFor(text = "Waiting for Host")
        }
    }

    @Test
    fun unreachableBackendWithoutCachedRoleShowsTheErrorScreenAndRetryAsksAgain() {
        runBlocking { app.repository.enrol("GAAAA22222") }
        // Starting and at once stopping a server leaves a base URL nobody listens on, so the
        // backend is unreachable; its codes and PINs are empty because it never answers.
        val down = StandInServer(StandInBackend(emptyList(), "", "")).start()
        app.identityStore.setBackendBaseUrl(down.baseUrl)
        down.stop()
        launch().use {
            waitFor("error_screen")
            compose.onNodeWithTag("error_open_setup").performClick()
            waitFor("error_screen")
            // Open Setup keeps the error screen up but clears the uid, as asserted.
            assertNull(app.identityStore.getDeviceUid())
            // Points back at the live server so the retry can succeed.
            app.identityStore.setBackendBaseUrl(server.baseUrl)
            compose.onNodeWithTag("error_retry").performClick()
            waitFor(text = "Waiting for Host")
        }
    }

    @Test
    fun theAccessGateReplacesEveryRouteAndDismissingDropsTheCredential() {
        runBlocking { app.repository.enrol("GAAAA22222") }
        launch().use {
            waitFor(text = "Waiting for Host")
            // Asks the server to revoke this device with unenrol set, while the app sits on the
            // Guest screen and learns of it from the backend.
            val revoke = """{"device_uid":"${app.identityStore.getDeviceUid()}","unenrol":true}"""
            server.postAdmin("revoke", revoke)
            waitFor("blocked_screen")
            // Offline from here: the start would take the cached Guest route unless the gate dropped the credential.
            server.stop()
            compose.onNodeWithText("RETRY").performClick()
            waitFor("setup_root")
            // The gate dropped the credential, so the app is no longer enrolled.
            assertFalse(app.identityStore.isEnrolled())
        }
    }
}
