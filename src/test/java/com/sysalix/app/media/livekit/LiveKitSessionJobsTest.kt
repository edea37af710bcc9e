/*
 * Runs the LiveKitSessionController built by the application against a StandInServer. setUp enrols
 * a Guest, claims a session-owner lease and starts the session on the main dispatcher, so nothing
 * runs until a test pumps the main looper. Because every join fails, the tests watch the retry
 * backoff, heartbeats, media state polls, remote command handling and posted device events.
 * waitFor reads backend records under the lock the tests also take when they change them. The
 * lease must be claimed before startSession, and the controller is disposed before the server
 * stops.
 */
package com.sysalix.app.media.livekit

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sysalix.app.SysaLixApp
import com.sysalix.app.domain.model.DeviceRole
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sysalix.standin.Call
import sysalix.standin.Command
import sysalix.standin.Device
import sysalix.standin.Emergency
import sysalix.standin.SetupCodeSpec
import sysalix.standin.StandInBackend
import sysalix.standin.StandInServer

/**
 * The media session jobs through the controller SysaLixApp builds, against the backend stand-in. No LiveKit
 * server or WebRTC core can be had here, so every join fails and takes the controller's own retry path.
 */
@RunWith(RobolectricTestRunner::class)
class LiveKitSessionJobsTest {
    private lateinit var server: StandInServer
    private lateinit var app: SysaLixApp
    private lateinit var controller: LiveKitSessionController
    private lateinit var device: Device

    @Before
    fun setUp() {
        server = StandInServer(
            StandInBackend(listOf(SetupCodeSpec("GAAAA22222", "GUEST", "Anna", "Sunrise")), "1234", "4321"),
        ).start()
        app = ApplicationProvider.getApplicationContext()
        app.identityStore.setBackendBaseUrl(server.baseUrl)
        runBlocking { app.repository.enrol("GAAAA22222") }
        device = server.backend.devices.single()
        controller = app.liveKitController
        // The claimed lease is handed to startSession.
        val lease = controller.claimSessionOwner()
        // Launched on Main, so the session only advances while waitFor idles the main looper.
        CoroutineScope(Dispatchers.Main).launch { controller.startSession(DeviceRole.GUEST, lease) }
    }

    @After
    fun tearDown() {
        // The controller's jobs are stopped before the server they call goes away.
        controller.dispose()
        server.stop()
    }

    /**
     * Runs the main looper until [done] holds, moving its clock [tickMs] per round (0: the clock stands still,
     * so no timer of the app fires).
     */
    private fun waitFor(what: String, tickMs: Long = 100, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // Checked under the backend's lock, because the server's threads update the same device
        // records.
        while (!synchronized(server.backend) { done() }) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // idleFor moves the looper clock forward by tickMs, firing any app timers that fall
            // due; each round fails with the given name after 15 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tickMs))
            Thread.sleep(10)
        }
    }

    /** Waits for a media state the backend answered after this call. */
    private fun nextPoll() {
        val after = System.currentTimeMillis()
        // Requiring generatedAtEpochMs to be later than this moment skips any state answered
        // before the call.
        waitFor("media state poll") { (controller.mediaSessionState.value?.generatedAtEpochMs ?: 0L) > after }
    }

    @Test
    fun sessionStartFetchesTokenAndAFailedJoinBacksOff() {
        // With the clock frozen, the backoff timer cannot fire, so the first retry delay can be
        // read before a new attempt replaces it.
        waitFor("failed join", tickMs = 0) { controller.uiState.value.nextRetryInMs > 0 }
        val ui = controller.uiState.value
        assertEquals(ConnectionPhase.Reconnecting, ui.phase)
        assertEquals(ReconnectMessaging.USER_MESSAGE, ui.errorMessage)
        // The first retry waits between 500 ms and 1 s.
        assertTrue(ui.nextRetryInMs in 500L..1_000L)
    }

    @Test
    fun heartbeatCarriesHealthAndRevokedAnswerShowsAccessGate() {
        // Exactly one heartbeat has arrived, and it carries this process's id and a connection
        // phase.
        waitFor("heartbeat") { device.heartbeats == 1 }
        val health = device.lastHealth!!
        assertEquals(app.processId, health["process_id"]?.jsonPrimitive?.content)
        assertTrue(health.containsKey("connection_phase"))

        // The 403 is met first by the 2 s media state poll (the next heartbeat is 25 s away); both
        // report through the same access check.
        device.revoked = "access_denied"
        waitFor("revocation") { controller.uiState.value.phase == ConnectionPhase.Revoked }
        assertTrue(app.accessMonitor.isRevoked())
    }

    @Test
    fun mediaStatePollingAppliesBackendState() {
        nextPoll()
        assertFalse(controller.mediaSessionState.value!!.paused)
        synchronized(server.backend) {
            val now = System.currentTimeMillis()
            // Pause for ten minutes, camera off, manual sleep, a ringing call expiring in a
            // minute, and an emergency; the next poll must reflect each of them.
            device.pausedUntilMs = now + 600_000
            device.camera.set(false, null, now)
            device.sleepManual = "sleep"
            device.network.calls += Call("call-1", true, device, now + 60_000)
            device.network.emergencies += Emergency("emergency-1", device)
        }
        nextPoll()
        val state = controller.mediaSessionState.value!!
        assertTrue(state.paused)
        assertFalse(state.cameraEnabled)
        assertEquals(true, state.sleepSchedule?.sleeping)
        assertEquals("call-1", state.incomingHostCall?.id)
        assertTrue(state.emergencyActive)
    }

    @Test
    fun remoteCommandsAreAckedAndCompletedOnce() {
        nextPoll()
        // The last type is one the client does not support.
        val types = listOf("RUN_DIAGNOSTICS", "TEST_ALERT", "REFRESH_STATE", "RECONNECT_MEDIA", "CALL_ANSWERED_ACTIVATE_MEDIA", "WIPE_DEVICE")
        synchronized(server.backend) {
            val now = System.currentTimeMillis()
            device.network.calls += Call("call-1", true, device, now + 60_000)
            types.forEachIndexed { i, type ->
                val payload = JsonObject(mapOf("call_id" to JsonPrimitive("call-1"))).takeIf { type.startsWith("CALL") }
                device.commands += Command("cmd-$i", type, payload, now)
            }
        }
        // Waits until no command is still pending or only acknowledged.
        waitFor("completions") { device.commands.none { it.status == "PENDING" || it.status == "ACKED" } }
        val byType = device.commands.associateBy { it.type }
        // Every type except the last completes.
        types.dropLast(1).forEach { assertEquals(it, "COMPLETED", byType.getValue(it).status) }
        assertEquals("run_diagnostics", byType.getValue("RUN_DIAGNOSTICS").result?.get("action"))
        // The diagnostics result reports Reconnecting, because the join keeps failing.
        assertEquals("Reconnecting", byType.getValue("RUN_DIAGNOSTICS").result?.get("phase"))
        assertNotNull(byType.getValue("CALL_ANSWERED_ACTIVATE_MEDIA").result?.get("volume"))
        assertEquals("FAILED", byType.getValue("WIPE_DEVICE").status)
        assertEquals("Unsupported command", byType.getValue("WIPE_DEVICE").errorMessage)

        // The same id delivered again, ahead of a new one, is not run again.
        synchronized(server.backend) {
            // Setting an already completed command back to PENDING delivers the same id again,
            // ahead of a new command.
            byType.getValue("TEST_ALERT").status = "PENDING"
            device.commands += Command("cmd-new", "TEST_ALERT", null, System.currentTimeMillis())
        }
        waitFor("the new command") { device.commands.last().status == "COMPLETED" }
        // The new command completes while the repeated id is left PENDING, so the client did not
        // run it again.
        assertEquals("PENDING", byType.getValue("TEST_ALERT").status)
    }

    @Test
    fun deviceEventsAreBatchedAndPosted() {
        // While the clock is frozen in backoff, nothing has been posted yet, even though
        // connecting has started.
        waitFor("backoff", tickMs = 0) { controller.uiState.value.nextRetryInMs > 0 }
        assertTrue(device.events.isEmpty())
        // Once the clock moves, a batch arrives that holds at least the connecting and
        // reconnect-started codes.
        waitFor("event batch") { device.events.size >= 2 }
        val codes = synchronized(server.backend) { device.events.map { it["code"]?.jsonPrimitive?.content } }
        assertTrue(codes.toString(), codes.containsAll(listOf("MEDIA_CONNECTING", "MEDIA_RECONNECT_STARTED")))
    }
}
