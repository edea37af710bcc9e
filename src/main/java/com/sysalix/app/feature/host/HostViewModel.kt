package com.sysalix.app.feature.host

import android.app.Application
import android.content.Context
import android.media.AudioManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.sysalix.app.SysaLixApp
import com.sysalix.app.devicehealth.DeviceEventReporter
import com.sysalix.app.domain.model.DeviceRole
import com.sysalix.app.feature.common.TimedMediaCountdown
import com.sysalix.app.media.audio.HostAlertPlayer
import com.sysalix.app.service.SysaLixSessionService
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class HostViewModel(application: Application) : AndroidViewModel(application) {
    private val app = SysaLixApp.get()
    private val deviceRepository = app.deviceRepository
    private val repository = app.repository
    private val liveKit = app.liveKitController
    private val accessMonitor = app.accessMonitor
    private val sleepMode = app.sleepMode
    val alerts = HostAlertPlayer()
    /**
     * Reporting runs in viewModelScope, so it is cancelled when the ViewModel is cleared.
     */
    private val eventReporter = DeviceEventReporter(repository, viewModelScope)
    private val audioManager = application.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // Local volume is seeded from the voice-call stream.
    private val _ui = MutableStateFlow(
        HostUiState(
            localVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL),
            localMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
        ),
    )
    val ui: StateFlow<HostUiState> = _ui.asStateFlow()

    private val actionMutex = Mutex()

    private val emergencyMutex = Mutex()
    /**
     * Generation 0 and Idle mean no emergency push-to-talk is in progress.
     */
    private var emergencySession: HostEmergencyPtt.Session =
        HostEmergencyPtt.Session(0L, HostEmergencyPtt.Phase.Idle)
    private var emergencyFingerDown: Boolean = false
    private var emergencyLeaseJob: Job? = null
    private var emergencyGeneration: Long = 0L

    private var pollJob: Job? = null
    private var pauseTickJob: Job? = null
    private var mediaOffTickJob: Job? = null
    private var mediaStateJob: Job? = null
    private var appliedRosterGeneratedAt: Long = 0L
    private var guestsRosterSeq: Long = 0L

    private var lastGuestPresenceLog: String? = null
    private var layoutGeneration = 0L
    private var pendingLayout: HostLayoutContinuity.Intent? = null
    private var singleGuestFocusRequested: String? = null

    private var callExpiryJob: Job? = null

    private var guestSleepBoundaryJob: Job? = null

    init {
        // Fetch the host profile (falling back to the cached copy), seed the UI state from it,
        // then start the session service, the LiveKit session and polling.
        viewModelScope.launch {
            // Any failure while fetching falls back to the cached profile. If neither is
            // available, the UI keeps its seeded defaults and no kiosk policy or update offer is
            // applied.
            val profile = runCatching { deviceRepository.fetchProfile() }
                .getOrNull()
                ?: deviceRepository.cachedProfile()
            if (profile != null) {
                app.kioskPolicy.applyProfile(profile)
                app.appUpdater.applyOffer(profile.androidUpdate)
                _ui.value = _ui.value.copy(
                    profile = profile,
                    publicId = profile.publicId,
                    cameraEnabled = profile.cameraIntent,
                    microphoneEnabled = profile.audioIntent,
                    cameraOffRemainingSeconds = TimedMediaCountdown.coalesceRemaining(
                        profile.cameraOffRemainingSeconds,
                        profile.cameraDisabledUntil,
                    ),
                    audioOffRemainingSeconds = TimedMediaCountdown.coalesceRemaining(
                        profile.audioOffRemainingSeconds,
                        profile.audioDisabledUntil,
                    ),
                    cameraDisabledUntil = profile.cameraDisabledUntil,
                    audioDisabledUntil = profile.audioDisabledUntil,
                    cameraOffPresetMinutes = profile.cameraOffPresetMinutes,
                    audioOffPresetMinutes = profile.audioOffPresetMinutes,
                    paused = profile.paused,
                    pauseRemainingSeconds = profile.pauseRemainingSeconds,
                    remoteVideoAllowed = profile.remoteVideoAllowed,
                )
                // These run after the state update, so both tickers see the profile's pause and
                // media-off values.
                syncPauseTicker()
                syncMediaOffTicker()
            }
            // This runs whether or not a profile was found, so the session and polling start even
            // with default state.
            SysaLixSessionService.start(app)
            // The role is set before the LiveKit session starts as HOST.
            app.sessionRole = DeviceRole.HOST
            liveKit.startSession(DeviceRole.HOST)
            startPolling()
        }

        // Follow the sleep-mode coordinator's state.
        viewModelScope.launch {
            // A StateFlow collector gets the current value at once, and the first launch suspends
            // while fetching. This sync can therefore run before the profile is applied.
            sleepMode.ui.collect { syncPauseTicker() }
        }

        // Follow the LiveKit media state.
        viewModelScope.launch {
            // collect never returns while the scope is active, so each collector needs its own
            // launch.
            liveKit.uiState.collect { syncMediaOffTicker() }
        }
    }
}
