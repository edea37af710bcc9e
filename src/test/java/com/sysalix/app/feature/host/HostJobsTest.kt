/*
 * Drives HostViewModel on a Robolectric app enrolled as the Host against a StandInServer, while
 * Guests enrol through their own SysaLixRepository clients so the Host sees a live roster. Each
 * test enrols the Guests it needs before startHost builds the view model, then checks both vm.ui
 * and the Host device record on the server. Waits go through until, which advances the main looper
 * 100 ms per round for up to 300 rounds. tearDown cancels the view model scope only when a test
 * built one.
 */
package com.sysalix.app.feature.host

import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.sysalix.app.SysaLixApp
import com.sysalix.app.core.network.HttpClientFactory
import com.sysalix.app.core.ui.UserFacingErrors
import com.sysalix.app.data.api.SysaLixApi
import com.sysalix.app.data.repository.SysaLixRepository
import com.sysalix.app.domain.model.SessionMode
import com.sysalix.app.media.audio.HostAlertKind
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sysalix.standin.SetupCodeSpec
import sysalix.standin.StandInBackend
import sysalix.standin.StandInServer

/** The Host's jobs through [HostViewModel] against the backend stand-in, with Guests enrolled there. */
@RunWith(RobolectricTestRunner::class)
class HostJobsTest {
    private lateinit var server: StandInServer
    private lateinit var app: SysaLixApp
    private lateinit var vm: HostViewModel
    /**
     * Each Guest's repository, keyed by its setup code.
     */
    private val guests = mutableMapOf<String, SysaLixRepository>()

    @Before
    fun setUp() {
        val codes = listOf(
            SetupCodeSpec("HAAAA22222", "HOST", "Front Desk", "Sunrise"),
            SetupCodeSpec("GAAAA22222", "GUEST", "Anna", "Sunrise"),
            SetupCodeSpec("GBBBB22222", "GUEST", "Ben", "Sunrise"),
        )
        server = StandInServer(StandInBackend(codes, advancedPin = "1234", kioskExitPin = "4321")).start()
        app = ApplicationProvider.getApplicationContext()
        app.identityStore.setBackendBaseUrl(server.baseUrl)
        runBlocking { app.repository.enrol("HAAAA22222") }
    }

    @After
    fun tearDown() {
        // The view model is never cleared by a store here, so its loops and the session end with the test.
        if (::vm.isInitialized) vm.viewModelScope.cancel()
        app.liveKitController.dispose()
        server.stop()
    }

    /** Enrols a Guest on its own client, seen online by the stand-in, and returns its repository. */
    private fun enrolGuest(code: String): SysaLixRepository {
        // A client with no credential and no uid, used only to enrol the code and read back the
        // device credential.
        val credential = SysaLixApi(HttpClientFactory.create({ null }, { null })) { server.baseUrl }
            .let { runBlocking { it.enrol(code) }.deviceCredential }
        // Every device's last-seen time is set to now, so the server counts the Host and each
        // Guest enrolled so far as online.
        server.backend.devices.forEach { it.lastSeenMs = System.currentTimeMillis() }
        // The Guest's repository signs with the new credential and no uid, on a client apart from
        // the app's own.
        return SysaLixRepository(SysaLixApi(HttpClientFactory.create({ credential }, { null })) { server.baseUrl })
            .also { guests[code] = it }
    }

    private fun startHost() {
        vm = HostViewModel(app)
    }

    private fun until(what: String, done: () -> Boolean) {
        // On timeout the failure names the wait and shows the last ui state.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what: ${vm.ui.value}")
    }

    private fun guestId(name: String) = server.backend.devices.single { it.displayName == name }.memberId

    /**
     * devices[0] is the Host, since setUp enrols it before any Guest.
     */
    private val hostDevice get() = server.backend.devices[0]

    @Test
    fun aSoloGuestIsFocusedThenAnotherGuestAndBackToTheGrid() {
        enrolGuest("GAAAA22222")
        startHost()
        // With one Guest the view model focuses it on its own, and that focus then reaches the
        // server.
        until("solo guest focused") { vm.ui.value.mode == SessionMode.FOCUS }
        assertEquals(guestId("Anna"), vm.ui.value.focusedMemberId)
        until("server focus") { hostDevice.network.focusedMemberId == guestId("Anna") }

        enrolGuest("GBBBB22222")
        until("two guests") { vm.ui.value.guests.size == 2 }
        vm.focusGuest(guestId("Ben"))
        // focusGuest changes ui at once; the server follows later.
        assertEquals(SessionMode.FOCUS to guestId("Ben"), vm.ui.value.mode to vm.ui.value.focusedMemberId)
        until("server focus") { hostDevice.network.focusedMemberId == guestId("Ben") }
        vm.returnToGrid()
        until("server grid") { hostDevice.network.mode == "GRID" }
        assertEquals(SessionMode.GRID, vm.ui.value.mode)
    }

    @Test
    fun callTheFocusedGuestAndStopTheCall() {
        enrolGuest("GAAAA22222")
        enrolGuest("GBBBB22222")
        startHost()
        until("grid of two") { vm.ui.value.guests.size == 2 }
        vm.focusGuest(guestId("Anna"))
        vm.callFocusedGuest()
        until("outbound call") { vm.ui.value.outboundCall != null }
        // The banner reads Calling… while the call is out.
        assertEquals("Anna" to "Calling…", vm.ui.value.outboundCall?.targetMemberName to vm.ui.value.banner)
        // Calling again while a call is out stops it, and the server records it as cancelled.
        vm.callFocusedGuest()
        until("call stopped") { vm.ui.value.outboundCall == null }
        assertEquals("cancelled", hostDevice.network.calls.single().status)
    }

    @Test
    fun aGuestCallRingsAndIsAnsweredOrDismissed() {
        val anna = enrolGuest("GAAAA22222")
        startHost()
        // The Guest calls through its own repository; a ringing call sets the Call alert and
        // answering clears it to None.
        runBlocking { anna.guestCall() }
        until("ringing call") { vm.ui.value.pendingCalls.isNotEmpty() }
        assertEquals(HostAlertKind.Call, vm.alerts.currentKind())
        vm.answerCall(vm.ui.value.pendingCalls.single().id)
        until("answered") { vm.ui.value.pendingCalls.isEmpty() }
        assertEquals(HostAlertKind.None, vm.alerts.currentKind())

        runBlocking { anna.guestCall() }
        until("second call") { vm.ui.value.pendingCalls.isNotEmpty() }
        vm.dismissCall(vm.ui.value.pendingCalls.single().id)
        until("dismissed") { vm.ui.value.pendingCalls.isEmpty() }
        // Both calls stay on the Host's record, oldest first, with their outcomes.
        assertEquals(listOf("answered", "dismissed"), hostDevice.network.calls.map { it.status })
    }

    @Test
    fun aGuestEmergencyAlertsAndIsAcknowledgedThenResolved() {
        val anna = enrolGuest("GAAAA22222")
        startHost()
        runBlocking { anna.guestEmergency() }
        until("emergency alert") { vm.ui.value.emergencies.any { it.isActive } }
        assertEquals(HostAlertKind.Emergency, vm.alerts.currentKind())
        val alert = vm.ui.value.emergencies.single()
        assertEquals("Emergency · Anna · Active", EmergencyAlertCopy.alertRow(alert.memberName, alert.status))
        // Acknowledging silences the alert while the emergency stays listed until it is resolved.
        vm.ackEmergency(alert.id)
        until("acknowledged") { vm.ui.value.emergencies.singleOrNull()?.status == "acknowledged" }
        assertEquals(HostAlertKind.None, vm.alerts.currentKind())
        vm.resolveEmergency(alert.id)
        until("resolved") { vm.ui.value.emergencies.isEmpty() }
    }

    @Test
    fun pushToTalkWithoutLiveMediaShowsTheFailureBannerAndStartsNothing() {
        enrolGuest("GAAAA22222")
        startHost()
        until("roster") { vm.ui.value.guests.isNotEmpty() }
        vm.pressHoldEmergency("GRID")
        // Refused at once: no start is launched, so the button is not held as starting.
        assertEquals("Reconnecting…" to false, vm.ui.value.banner to vm.ui.value.emergencyStarting)
    }

    @Test
    fun cameraAndMicrophoneGoOffForAPresetOrUntilTurnedOn() {
        startHost()
        until("host profile") { vm.ui.value.profile != null }
        vm.setCamera(false, 10)
        until("camera off 10 min") { vm.ui.value.cameraOffPresetMinutes == 10 && !vm.ui.value.cameraIntent }
        // A 10 minute preset gives 600 s, so the 590..600 range allows for the time spent waiting.
        assertTrue(vm.ui.value.cameraRemainingSeconds!! in 590..600)
        // Without minutes the microphone is off until turned on again.
        vm.setAudio(false)
        until("microphone off") { !hostDevice.audio.on && !vm.ui.value.audioIntent }
        vm.setCamera(true)
        until("camera on") { hostDevice.camera.on && vm.ui.value.cameraRemainingSeconds == null }
    }

    @Test
    fun pauseCountsDownCanBeExtendedAndResumed() {
        startHost()
        vm.startPause()
        until("paused") { vm.ui.value.paused && hostDevice.pausedUntilMs != null }
        // The countdown must start below 600 before 5 minutes are added, so a value above 600
        // proves the extension.
        until("countdown") { (vm.ui.value.pauseRemainingSeconds ?: 0) in 1 until 600 }
        vm.adjustPause(5)
        until("extended") { (vm.ui.value.pauseRemainingSeconds ?: 0) > 600 }
        vm.togglePause()
        until("resumed") { !vm.ui.value.paused && hostDevice.pausedUntilMs == null }
    }

    @Test
    fun dockMenusOpenOneAtATimeAndVolumeIsSet() {
        startHost()
        vm.toggleCameraMenu()
        vm.toggleAudioMenu()
        // Opening the audio menu closes the camera menu, and the volume popover then closes both.
        assertEquals(false to true, vm.ui.value.cameraMenuOpen to vm.ui.value.audioMenuOpen)
        vm.toggleVolume()
        assertEquals(listOf(false, false, true), vm.ui.value.run { listOf(cameraMenuOpen, audioMenuOpen, volumeExpanded) })
        vm.setVolume(2)
        assertEquals(2, vm.ui.value.volume)
        val audio = app.getSystemService(android.content.Context.AUDIO_SERVICE) as android.media.AudioManager
        // The level is written to the system voice-call stream.
        assertEquals(2, audio.getStreamVolume(android.media.AudioManager.STREAM_VOICE_CALL))
        vm.dismissDockPopovers()
        assertEquals(false, vm.ui.value.volumeExpanded)
    }

    @Test
    fun sleepToggleIsShownAndSentToTheBackend() {
        startHost()
        until("host profile") { vm.ui.value.profile != null }
        vm.toggleSleepMode()
        // Sleep counts only once both ui and the server's manual setting show it.
        until("sleep on and sent") { vm.ui.value.sleepModeOn && hostDevice.sleepManual == "sleep" }
    }

    @Test
    fun advancedSettingsAndKioskExitNeedTheirPins() {
        startHost()
        // The refusal's banner lasts only until the next media state poll: every banner shown is recorded.
        val banners = mutableListOf<String?>()
        val watch = vm.viewModelScope.launch(Dispatchers.Unconfined) { vm.ui.collect { banners += it.banner } }
        vm.unlockAdvancedSettings("0000")
        until("refused") { UserFacingErrors.INCORRECT_PIN in banners }
        watch.cancel()
        assertEquals(false, vm.ui.value.advancedUnlocked)
        vm.unlockAdvancedSettings("1234")
        until("unlocked") { vm.ui.value.advancedUnlocked }
        vm.lockAdvancedSettings()
        assertEquals(false, vm.ui.value.advancedUnlocked)
        var exits = 0
        // Both kiosk attempts run together; only 4321 opens, while 1234 is the advanced PIN and is
        // refused here.
        vm.unlockKioskExit("1234") { exits++ }
        vm.unlockKioskExit("4321") { exits++ }
        until("kiosk exit unlocked") { exits == 1 }
        // Both answers are back by now; on the looper the wrong PIN's opens nothing.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(1, exits)
    }

    @Test
    fun resetEnrolmentForgetsTheCredential() {
        startHost()
        vm.resetEnrolment()
        // Reset takes effect at once, with no wait.
        assertEquals(false, app.identityStore.isEnrolled())
    }

    @Test
    fun retryWhileOfflineStartsAReconnectAttemptAtOnce() {
        startHost()
        // Waits until a backoff is pending and no attempt is running, so Retry is the only thing
        // that can start the next attempt.
        val reconnect = app.liveKitController.reconnectOwner
        until("media offline") { app.liveKitController.uiState.value.nextRetryInMs > 0 && !reconnect.isAttemptInFlight }
        val before = reconnect.attemptsStarted
        vm.retryMedia()
        // The main looper runs without its clock moving, so no backoff timer can start the attempt.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (reconnect.attemptsStarted > before) return
            Thread.sleep(10)
        }
        fail("no reconnect attempt after Retry")
    }
}
