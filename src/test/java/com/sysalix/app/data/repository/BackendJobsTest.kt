package com.sysalix.app.data.repository

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sysalix.app.core.auth.DeviceIdentityStore
import com.sysalix.app.core.network.HttpClientFactory
import com.sysalix.app.core.ui.UserFacingErrors
import com.sysalix.app.data.api.ApiException
import com.sysalix.app.data.api.SysaLixApi
import com.sysalix.app.devicehealth.DeviceEventReporter
import com.sysalix.app.domain.model.AppDestination
import com.sysalix.app.feature.setup.SetupEnrolmentErrors
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sysalix.standin.SetupCodeSpec
import sysalix.standin.StandInBackend
import sysalix.standin.StandInServer

/** Enrolment, start routing and backend calls through the app's own classes against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackendJobsTest {
    private lateinit var server: StandInServer
    private lateinit var store: DeviceIdentityStore
    private lateinit var repository: SysaLixRepository
    private lateinit var devices: DeviceRepository

    @Before
    fun setUp() {
        val codes = listOf(
            SetupCodeSpec("GAAAA22222", "GUEST", "Anna", "Sunrise"),
            SetupCodeSpec("HAAAA22222", "HOST", "Front Desk", "Sunrise"),
        )
        server = StandInServer(StandInBackend(codes, advancedPin = "1234", kioskExitPin = "4321")).start()
        store = DeviceIdentityStore(ApplicationProvider.getApplicationContext())
        store.setBackendBaseUrl(server.baseUrl)
        val client = HttpClientFactory.create({ store.getDeviceCredential() }, { store.getDeviceUid() })
        val api = SysaLixApi(client) { store.getBackendBaseUrl() }
        repository = SysaLixRepository(api, store)
        devices = DeviceRepository(api, store)
    }

    @After
    fun tearDown() = server.stop()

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
        assertEquals(server.backend.devices.single().uid, store.getDeviceUid())
        assertEquals(server.backend.devices.single().credential, store.getDeviceCredential())
    }

    @Test
    fun badSetupCodesGiveTheSetupMessages() {
        assertEquals(SetupEnrolmentErrors.INVALID_CODE, enrolError("ZZZZZ99999"))
        runBlocking { repository.enrol("GAAAA22222") }
        assertEquals(SetupEnrolmentErrors.CODE_ALREADY_USED, enrolError("GAAAA22222"))
        server.stop()
        assertEquals(SetupEnrolmentErrors.SERVER_UNREACHABLE, enrolError("HAAAA22222"))
    }

    @Test
    fun startRoutesByCredentialAndRole() = runBlocking {
        assertEquals(AppDestination.Setup, devices.resolveDestination())
        repository.enrol("GAAAA22222")
        assertEquals(AppDestination.Guest, devices.resolveDestination())
        repository.clearEnrolment()
        repository.enrol("HAAAA22222")
        assertEquals(AppDestination.Host, devices.resolveDestination())
        assertEquals("Front Desk", devices.fetchProfile().member.displayName)
    }

    @Test
    fun revokedDeviceIsBlockedOrSentBackToSetup() = runBlocking {
        repository.enrol("GAAAA22222")
        val device = server.backend.devices.single()
        device.revoked = "access_denied"
        assertEquals(AppDestination.Blocked, devices.resolveDestination())
        assertTrue(store.isEnrolled())
        device.revoked = "unenrolled"
        assertEquals(AppDestination.Setup, devices.resolveDestination())
        assertFalse(store.isEnrolled())
    }

    @Test
    fun unreachableBackendFallsBackToCachedRoleOrError() = runBlocking {
        repository.enrol("HAAAA22222")
        assertEquals(AppDestination.Host, devices.resolveDestination())
        server.stop()
        assertEquals(AppDestination.Host, devices.resolveDestination())
        store.shellSnapshot = null
        assertTrue(devices.resolveDestination() is AppDestination.Error)
    }

    @Test
    fun guestCallReachesTheHostAndItsAnswerActivatesGuestMedia() = runBlocking {
        val hostCredential = SysaLixApi(HttpClientFactory.create({ null }, { null })) { server.baseUrl }
            .enrol("HAAAA22222").deviceCredential
        val host = SysaLixRepository(SysaLixApi(HttpClientFactory.create({ hostCredential }, { null })) { server.baseUrl })
        repository.enrol("GAAAA22222")
        val callId = repository.guestCall().callId!!
        assertEquals(callId, repository.fetchMediaState().pendingCallId)
        val pending = host.fetchHostGuests().pendingCalls.single()
        assertEquals("Anna", pending.memberName)
        host.hostAnswerCall(pending.id)
        val state = repository.fetchMediaState()
        assertNull(state.pendingCallId)
        val command = state.pendingCommands.single()
        assertEquals("CALL_ANSWERED_ACTIVATE_MEDIA", command.commandType)
        assertEquals(callId, command.callId)
        repository.ackDeviceCommand(command.id)
        assertTrue(repository.heartbeat().pendingCommands.isEmpty())
    }

    @Test
    fun reportedDeviceEventsReachTheBackendWithoutSecrets() {
        // runBlocking returns once the reporter's flush, launched in its scope, has posted.
        runBlocking {
            repository.enrol("GAAAA22222")
            val reporter = DeviceEventReporter(repository, this, minIntervalMs = 0)
            reporter.report(" camera_failed ", "Camera could not start", "media", "warn", mapOf("reason" to "busy", "access_token" to "x"))
            reporter.report("", "dropped")
        }
        val event = server.backend.devices.single().events.single()
        assertEquals("""{"code":"CAMERA_FAILED","summary":"Camera could not start","category":"media","severity":"WARN","metadata":{"reason":"busy"}}""", event.toString())
    }

    @Test
    fun backendRefusalsMapToTheAppsMessages() = runBlocking {
        repository.enrol("HAAAA22222")
        val noGuests = runCatching { repository.hostCallGuest() }.exceptionOrNull()!!
        assertEquals(UserFacingErrors.NO_GUESTS_ONLINE, UserFacingErrors.message(noGuests))
        repository.clearEnrolment()
        repository.enrol("GAAAA22222")
        val wrongPin = runCatching { repository.unlockKioskExit("0000") }.exceptionOrNull() as ApiException
        assertEquals(403, wrongPin.httpCode)
        assertEquals(UserFacingErrors.INCORRECT_PIN, UserFacingErrors.message(wrongPin))
        assertTrue(repository.unlockAdvancedSettings("1234").ok)
        val notHost = runCatching { repository.hostGrid() }.exceptionOrNull()!!
        assertEquals("Only the Host can do that.", UserFacingErrors.message(notHost))
        server.stop()
        assertEquals(UserFacingErrors.SERVER_UNREACHABLE, UserFacingErrors.message(runCatching { repository.guestCall() }.exceptionOrNull()!!))
    }
}
