/*
 * Runs the repositories SysaLixApp builds against a fresh local HTTP backend per test, seeded with
 * one GUEST and one HOST code. It checks what the server recorded and which messages the app maps
 * failures to. Several tests stop the server partway through to reach the unreachable path, and
 * tearDown stops it again.
 */
package com.sysalix.app.data.repository

import androidx.test.core.app.ApplicationProvider
import com.sysalix.app.SysaLixApp
import com.sysalix.app.core.ui.UserFacingErrors
import com.sysalix.app.data.api.ApiException
import com.sysalix.app.devicehealth.DeviceEventReporter
import com.sysalix.app.domain.model.AppDestination
import com.sysalix.app.feature.setup.SetupEnrolmentErrors
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sysalix.standin.SetupCodeSpec
import sysalix.standin.StandInBackend
import sysalix.standin.StandInServer

/** Enrolment, the offline start and backend calls through the repositories SysaLixApp builds, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class BackendJobsTest {
    private lateinit var server: StandInServer
    private val app get() = ApplicationProvider.getApplicationContext<SysaLixApp>()
    private val store get() = app.identityStore
    /**
     * Getters, so each test uses the current application's instances.
     */
    private val repository get() = app.repository

    @Before
    fun setUp() {
        val codes = listOf(
            SetupCodeSpec("GAAAA22222", "GUEST", "Anna", "Sunrise"),
            SetupCodeSpec("HAAAA22222", "HOST", "Front Desk", "Sunrise"),
        )
        server = StandInServer(StandInBackend(codes, advancedPin = "1234", kioskExitPin = "4321")).start()
        store.setBackendBaseUrl(server.baseUrl)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * fail throws an AssertionError, an Error and not an Exception, so a successful enrol is not
     * caught here and fails the test; the empty string only satisfies the return type.
     */
    private fun enrolError(code: String): String = try {
        runBlocking { repository.enrol(code) }
        fail("enrolled with $code")
        ""
    } catch (e: Exception) {
        SetupEnrolmentErrors.message(e)
    }

    @Test
    fun enrolWithValidCodeStoresCredentialAndUid() = runBlocking {
        repository.enrol("GAAAA22222")
        assertTrue(store.isEnrolled())
        // The uid and the credential the server recorded for its only device equal the stored
        // ones.
        assertEquals(server.backend.devices.single().uid, store.getDeviceUid())
        assertEquals(server.backend.devices.single().credential, store.getDeviceCredential())
    }

    @Test
    fun usedCodeAndUnreachableBackendGiveTheSetupMessages() {
        runBlocking { repository.enrol("GAAAA22222") }
        // Reusing a consumed code gives CODE_ALREADY_USED, while after stop a valid code gives
        // SERVER_UNREACHABLE, so a refusal and a failed connection map to different messages.
        assertEquals(SetupEnrolmentErrors.CODE_ALREADY_USED, enrolError("GAAAA22222"))
        server.stop()
        assertEquals(SetupEnrolmentErrors.SERVER_UNREACHABLE, enrolError("HAAAA22222"))
    }

    @Test
    fun unreachableBackendStartsWithTheCachedRole() = runBlocking {
        repository.enrol("HAAAA22222")
        assertEquals(AppDestination.Host, app.deviceRepository.resolveDestination())
        server.stop()
        // The role from the first call is kept, so with the server stopped resolution still gives
        // Host.
        assertEquals(AppDestination.Host, app.deviceRepository.resolveDestination())
    }

    @Test
    fun reportedDeviceEventsReachTheBackendWithoutSecrets() {
        // runBlocking returns once the reporter's flush, launched in its scope, has posted.
        runBlocking {
            repository.enrol("GAAAA22222")
            // The reporter runs in runBlocking's scope, so the block waits for its launched work;
            // minIntervalMs is 0 here.
            val reporter = DeviceEventReporter(repository, this, minIntervalMs = 0)
            reporter.report(" camera_failed ", "Camera could not start", "media", "warn", mapOf("reason" to "busy", "access_token" to "x"))
            reporter.report("", "dropped")
        }
        val event = server.backend.devices.single().events.single()
        // The expected JSON shows the code trimmed and uppercased, the severity uppercased and
        // access_token left out of the metadata; being the single event, it also shows that the
        // report with a blank code was not recorded.
        assertEquals("""{"code":"CAMERA_FAILED","summary":"Camera could not start","category":"media","severity":"WARN","metadata":{"reason":"busy"}}""", event.toString())
    }

    @Test
    fun backendRefusalsMapToTheAppsMessages() = runBlocking {
        repository.enrol("HAAAA22222")
        // A Host call with no guest online fails and maps to NO_GUESTS_ONLINE.
        val noGuests = runCatching { repository.hostCallGuest() }.exceptionOrNull()!!
        assertEquals(UserFacingErrors.NO_GUESTS_ONLINE, UserFacingErrors.message(noGuests))
        // Clearing and enrolling again switches the device to Guest within one test.
        repository.clearEnrolment()
        repository.enrol("GAAAA22222")
        // The kiosk exit PIN is 4321, so 0000 is refused with 403, which maps to INCORRECT_PIN.
        val wrongPin = runCatching { repository.unlockKioskExit("0000") }.exceptionOrNull() as ApiException
        assertEquals(403, wrongPin.httpCode)
        assertEquals(UserFacingErrors.INCORRECT_PIN, UserFacingErrors.message(wrongPin))
        server.stop()
        // With the server stopped, a Guest call fails and maps to SERVER_UNREACHABLE.
        assertEquals(UserFacingErrors.SERVER_UNREACHABLE, UserFacingErrors.message(runCatching { repository.guestCall() }.exceptionOrNull()!!))
    }
}
