package com.sysalix.app.feature.host

import android.content.Context
import android.media.AudioManager
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.sysalix.app.SysaLixApp
import com.sysalix.app.data.repository.SysaLixRepository
import com.sysalix.app.feature.common.TimedMediaCountdown
import com.sysalix.app.kiosk.KioskTransitionResult
import com.sysalix.app.media.livekit.LiveKitSessionController
import com.sysalix.app.media.sleep.SleepModeCoordinator
import com.sysalix.app.ui.components.AdvancedSettingsUnlockUi
import com.sysalix.app.ui.components.VolumeStreamPolicy
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class HostViewModel(app: SysaLixApp) : AndroidViewModel(app) {
    private var mediaOffTickJob: Job? = null
    private val repository: SysaLixRepository = app.repository
    private val liveKit: LiveKitSessionController = app.liveKitController
    private val sleepMode: SleepModeCoordinator = app.sleepMode
    private val audioManager: AudioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val _ui = MutableStateFlow(HostUiState())

    // Ticks the camera/audio "off" countdowns once per second until both have expired.
    private fun syncMediaOffTicker() {
        // Cancel any running ticker first so repeated calls never leave two loops decrementing the
        // same countdowns.
        mediaOffTickJob?.cancel()

        val state = _ui.value
        val cameraSec = state.cameraRemainingSeconds
        val audioSec = state.audioRemainingSeconds
        val hasActiveCountdown = TimedMediaCountdown.visibleRemaining(cameraSec) != null ||
            TimedMediaCountdown.visibleRemaining(audioSec) != null
        val hasRawDeadline = !state.cameraDisabledUntil.isNullOrBlank() ||
            !state.audioDisabledUntil.isNullOrBlank()
        // With no visible countdown and no stored deadline there is nothing to tick, so no job is
        // started.
        if (!hasActiveCountdown && !hasRawDeadline) return
        mediaOffTickJob = viewModelScope.launch {
            while (isActive) {
                // The first tick comes one second after this call, not immediately.
                delay(1000)
                val ui = _ui.value
                val nextCamera = TimedMediaCountdown.displayTick(ui.cameraRemainingSeconds, ui.cameraDisabledUntil)
                val nextAudio = TimedMediaCountdown.displayTick(ui.audioRemainingSeconds, ui.audioDisabledUntil)
                _ui.value = ui.copy(
                    cameraRemainingSeconds = nextCamera,
                    audioRemainingSeconds = nextAudio,
                    cameraDisabledUntil = if (nextCamera != null) ui.cameraDisabledUntil else null,
                    audioDisabledUntil = if (nextAudio != null) ui.audioDisabledUntil else null,
                )
                // The job ends on its own once both countdowns have expired.
                if (nextCamera == null && nextAudio == null) break
            }
        }
    }

    /**
     * Opening one dock popover closes the others, so at most one is open.
     */
    fun toggleCameraMenu() {
        _ui.value = _ui.value.copy(
            cameraMenuOpen = !_ui.value.cameraMenuOpen,
            audioMenuOpen = false,
            volumeExpanded = false,
        )
    }

    fun toggleAudioMenu() {
        _ui.value = _ui.value.copy(
            cameraMenuOpen = false,
            audioMenuOpen = !_ui.value.audioMenuOpen,
            volumeExpanded = false,
        )
    }

    fun toggleVolume() {
        _ui.value = _ui.value.copy(
            cameraMenuOpen = false,
            audioMenuOpen = false,
            volumeExpanded = !_ui.value.volumeExpanded,
        )
    }

    fun dismissDockPopovers() {
        _ui.value = _ui.value.copy(
            cameraMenuOpen = false,
            audioMenuOpen = false,
            volumeExpanded = false,
        )
    }

    fun setVolume(value: Int) {
        // Clamp against maxVolume first so the voice-call stream and the UI state always hold the
        // same value; flags 0 changes the volume without showing the system volume panel.
        val clamped = VolumeStreamPolicy.coerceVolume(value, _ui.value.maxVolume)
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, clamped, 0)
        _ui.value = _ui.value.copy(volume = clamped)
    }

    fun toggleDrawer() {
        _ui.value = _ui.value.copy(drawerOpen = !_ui.value.drawerOpen)
    }

    fun toggleSleepMode() {
        // The sleep toggle takes effect locally and in the UI at once; persisting it runs
        // afterwards and a failure is only logged, leaving the local state toggled.
        val persistManual = sleepMode.toggleManual()
        _ui.value = _ui.value.copy(
            sleeping = sleepMode.isSleeping(),
            sleepRoleHint = sleepMode.ui.value.roleHint,
        )
        liveKit.notifySleepModeChanged()
        viewModelScope.launch {
            runCatching { repository.setDeviceSleepManual(persistManual) }
                .onFailure { e ->
                    Log.w("SysaLixSleep", "persist sleep_manual=$persistManual failed: ${e.message}")
                }
        }
    }

    fun closeDrawer() {
        _ui.value = _ui.value.copy(drawerOpen = false)
    }

    fun unlockAdvancedSettings(pin: String) {
        viewModelScope.launch {
            runCatching { repository.unlockAdvancedSettings(pin) }
                .onSuccess {
                    _ui.value = _ui.value.copy(
                        banner = "Advanced settings unlocked",
                        advancedSettingsUnlocked = true,
                    )
                }
                .onFailure { showError(it) }
        }
    }

    fun lockAdvancedSettings() {
        _ui.value = _ui.value.copy(
            advancedSettingsUnlocked = false,
            banner = AdvancedSettingsUnlockUi.bannerAfterLock(_ui.value.banner),
        )
    }

    /**
     * onSuccess runs only when the repository call returns without throwing; failures go to
     * showError.
     */
    fun unlockKioskExit(pin: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            runCatching { repository.unlockKioskExit(pin) }
                .onSuccess { onSuccess() }
                .onFailure { showError(it) }
        }
    }

    fun applyKioskTransition(result: KioskTransitionResult) {
        _ui.value = _ui.value.copy(banner = result.message)
    }

    fun resetEnrolment() {
        repository.clearEnrolment()
        closeDrawer()
    }
}
