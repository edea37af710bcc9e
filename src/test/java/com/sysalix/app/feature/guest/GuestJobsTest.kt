/*
 * Drives GuestViewModel on a Robolectric app enrolled against a StandInServer, and checks each job
 * both in the view model's ui state and in the Guest device record the server keeps. Setup enrols
 * the Host first so hostApi can act as that device with its own credential, then enrols the Guest
 * on the app itself. Every wait goes through until, which advances the main looper's clock while
 * the server answers on other threads. tearDown cancels the view model scope before disposing the
 * media controller and stopping the server.
 */
package com.sysalix.app.feature.guest

import android.content.Context
import android.media.AudioManager
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.sysalix.app.SysaLixApp
import com.sysalix.app.core.network.HttpClientFactory
import com.sysalix.app.core.ui.UserFacingErrors
import com.sysalix.app.data.api.SysaLixApi
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sysalix.standin.SetupCodeSpec
import sysalix.standin.StandInBackend
import sysalix.standin.StandInServer

/** The Guest screen's jobs through GuestViewModel, enrolled as a Guest against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class GuestJobsTest {
    private lateinit var server: StandInServer
    private lateinit var app: SysaLixApp
    private lateinit var hostApi: SysaLixApi
    private lateinit var vm: GuestViewModel

    /**
     * The one GUEST device on the server; single fails the test if there is none or more than one.
     */
    private val guest get() = server.backend.devices.single { it.role == "GUEST" }
    private val ui get() = vm.ui.value

    @Before
    fun setUp() {
        val codes = listOf(
            SetupCodeSpec("GAAAA22222", "GUEST", "Anna", "Sunrise"),
            SetupCodeSpec("HAAAA22222", "HOST", "Front Desk", "Sunrise"),
        )
        server = StandInServer(StandInBackend(codes, advancedPin = "1234", kioskExitPin = "4321")).start()
        app = ApplicationProvider.getApplicationContext()
        app.identityStore.setBackendBaseUrl(server.baseUrl)
        // Order matters: the Host is enrolled first, so devices.single() on the next lines finds
        // only it.
        runBlocking { app.repository.enrol("HAAAA22222") }
        val host = server.backend.devices.single()
        // An API client that signs as the Host device, reading credential and uid from the
        // server's record; it places the calls and emergencies aimed at the Guest.
        hostApi = SysaLixApi(HttpClientFactory.create({ host.credential }, { host.uid })) { server.baseUrl }
        // Enrolling the Guest last leaves the app as the Guest the view model below works for.
        runBlocking { app.repository.enrol("GAAAA22222") }
        vm = GuestViewModel(app)
        // Each test starts only once the profile is loaded, calling the Host is allowed and the
        // controller has a session state, so no test races the first fetches.
        until { ui.profile != null && ui.canCallHost && app.liveKitController.mediaSessionState.value != null }
    }

    @After
    fun tearDown() {
        // No store clears the view model here, so its loops and the session end with the test.
        vm.viewModelScope.cancel()
        app.liveKitController.dispose()
        server.stop()
    }

    /**
     * Runs the main looper, its clock 100 ms further each round (so the 2 s media state poll keeps
     * bringing the stand-in's state), until [done] holds; network calls answer on their own threads.
     */
    private fun until(done: () -> Boolean) {
        // A 10 s wall-clock limit, apart from the looper's simulated clock; the timeout message
        // carries the last ui state.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out; ui=$ui" }
            // The short real sleep gives the network threads time to deliver before the looper
            // runs again.
            Thread.sleep(20)
        }
    }

    /** Asks the stand-in for media state now instead of waiting for the next poll. */
    private fun poll() = runBlocking { app.liveKitController.refreshMediaState() }

    /**
     * Calls recorded on the Guest's network by the server, oldest first, with their status.
     */
    private val calls get() = guest.network.calls

    @Test
    fun callTheHostAndCancel() {
        vm.callHost()
        // Waits for a poll that saw the call, so no older snapshot can clear it again.
        until { ui.pendingCallId != null && app.liveKitController.mediaSessionState.value?.pendingCallId != null }
        assertEquals("Calling Host…", ui.banner)
        vm.stopCall()
        until { ui.pendingCallId == null }
        assertNull(ui.banner)
        // single also proves only one call was ever made.
        assertEquals("cancelled", calls.single().status)
    }

    @Test
    fun incomingHostCallRingsAndIsAnsweredOrRejected() {
        // The Host calls the Guest, and poll fetches the new state at once instead of waiting for
        // the next poll.
        hostApi.hostCallGuest()
        poll()
        until { ui.incomingCall != null }
        assertEquals("Front Desk", ui.incomingCall!!.fromName)
        // Ringing follows the incoming call: it rings while the call shows and stops once it is
        // answered.
        assertTrue(vm.ringtone.isRinging())
        vm.answerIncoming()
        until { ui.incomingCall == null }
        assertFalse(vm.ringtone.isRinging())
        assertEquals("answered", calls.last().status)
        // A second call checks the dismiss path; calls.last() is always the newest call.
        hostApi.hostCallGuest()
        poll()
        until { ui.incomingCall != null }
        vm.dismissIncoming()
        until { ui.incomingCall == null }
        assertEquals("dismissed", calls.last().status)
    }

    @Test
    fun cameraAndMicrophoneOnOffAndTimedWithCountdown() {
        // Without offMinutes only the on flag changes; with offMinutes the server also stores an
        // until time and ui gets a countdown.
        vm.setCamera(false)
        until { !ui.cameraIntent && !guest.camera.on }
        vm.setAudio(false, offMinutes = 30)
        until { ui.audioRemainingSeconds != null && guest.audio.offUntilMs != null }
        vm.setCamera(false, offMinutes = 5)
        until { ui.cameraOffPresetMinutes == 5 && guest.camera.offUntilMs != null }
        // The countdown ticks each second (polls bring the stand-in's own count).
        until { (ui.cameraRemainingSeconds ?: 0) in 1 until 300 }
        // Turning both back on clears the timed state, so the audio countdown is gone.
        vm.setAudio(true)
        vm.setCamera(true)
        until { ui.audioIntent && ui.cameraIntent && guest.audio.on && guest.camera.on }
        assertNull(ui.audioRemainingSeconds)
    }

    @Test
    fun hostVideoAndAudioReceiveAreSentAndRolledBackOnRefusal() {
        assertTrue(ui.hostReceivePrefsAvailable)
        // The change shows in ui at once, before the server has it.
        vm.setHostVideoIncoming(false)
        assertFalse(ui.hostVideoIncomingEnabled)
        until { !guest.hostVideoIncoming }
        vm.setHostVideoIncoming(true)
        until { guest.hostVideoIncoming }
        // With the server stopped the next change fails: ui first shows the new value, then rolls
        // back to enabled and shows a banner.
        server.stop()
        vm.setHostAudioIncoming(false)
        assertFalse(ui.hostAudioIncomingEnabled)
        until { ui.hostAudioIncomingEnabled && ui.banner != null }
    }

    @Test
    fun pauseCountsDownAdjustsAndResumes() {
        // Milliseconds left on the server's pause by the wall clock; a pause under 600 s plus 5
        // minutes is at most 900 s, so above 850 s shows the extension arrived, and taking 5 away
        // brings it below 610 s.
        val serverSeconds = { (guest.pausedUntilMs ?: 0L) - System.currentTimeMillis() }
        vm.togglePause()
        until { ui.paused && guest.pausedUntilMs != null }
        // Waits for a tick below 600, so the pause is counting before it is adjusted.
        until { (ui.pauseRemainingSeconds ?: 999) < 600 }
        vm.adjustPause(5)
        until { (ui.pauseRemainingSeconds ?: 0) > 850 && serverSeconds() > 850_000 }
        vm.adjustPause(-5)
        until { (ui.pauseRemainingSeconds ?: 999) < 610 && serverSeconds() < 610_000 }
        vm.togglePause()
        until { !ui.paused && guest.pausedUntilMs == null }
        assertNull(ui.pauseRemainingSeconds)
    }

    @Test
    fun volumePopoverLevelAndDockMenus() {
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        vm.toggleVolume()
        assertTrue(ui.volumeExpanded)
        // setVolume writes straight to the voice-call stream, so the AudioManager reads back the
        // same level.
        vm.setVolume(3)
        assertEquals(3, ui.volume)
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL))
        // Opening one dock popover closes the others: the camera menu closes volume, the audio
        // menu closes the camera menu.
        vm.toggleCameraMenu()
        assertTrue(ui.cameraMenuOpen && !ui.volumeExpanded)
        vm.toggleAudioMenu()
        assertTrue(ui.audioMenuOpen && !ui.cameraMenuOpen)
        vm.dismissDockPopovers()
        assertFalse(ui.audioMenuOpen || ui.cameraMenuOpen || ui.volumeExpanded)
    }

    @Test
    fun settingsDrawerSleepPinsAndResetEnrolment() {
        vm.toggleDrawer()
        assertTrue(ui.drawerOpen)
        vm.toggleSleepMode()
        until { guest.sleepManual == "sleep" }
        // Sleep reaches the server first; poll brings the server's state back so ui shows it.
        poll()
        until { ui.sleepModeOn }
        // The refusal's banner lasts only until the next media state poll: every banner shown is recorded.
        val banners = mutableListOf<String?>()
        val watch = vm.viewModelScope.launch(Dispatchers.Unconfined) { vm.ui.collect { banners += it.banner } }
        vm.unlockAdvancedSettings("0000")
        until { UserFacingErrors.INCORRECT_PIN in banners }
        watch.cancel()
        assertFalse(ui.advancedUnlocked)
        vm.unlockAdvancedSettings("1234")
        until { ui.advancedUnlocked }
        var exited = 0
        // Both kiosk PINs are tried without waiting; only 4321 calls its lambda, while 1234 is the
        // advanced PIN and is refused here.
        vm.unlockKioskExit("1234") { exited++ }
        vm.unlockKioskExit("4321") { exited++ }
        until { exited == 1 }
        // Both answers are back by now; on the looper the wrong PIN's opens nothing.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(1, exited)
        // Reset closes the drawer and drops the enrolment at once, with no wait.
        vm.resetEnrolment()
        assertFalse(ui.drawerOpen)
        assertFalse(app.identityStore.isEnrolled())
    }

    @Test
    fun hostEmergencyRaisesAndRestoresTheVolume() {
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The Host's emergency raises the Guest's voice-call stream to its maximum while it lasts;
        // stopping it puts back the level 2 set here.
        vm.setVolume(2)
        val tx = hostApi.hostStartEmergencyTransmission("GRID")
        poll()
        until { ui.emergencyIncomingActive }
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL))
        hostApi.hostStopEmergencyTransmission(tx.id)
        poll()
        until { !ui.emergencyIncomingActive }
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL))
    }
}
