package com.sysalix.app.feature.host

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.sysalix.app.SysaLixApp
import com.sysalix.app.feature.common.TimedMediaCountdown
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// This file is an excerpt of HostViewModel. It holds the camera, microphone and pause
// controls for the host, along with the countdown that keeps the pause timer on screen.
// Members used here but declared in other parts of the class:
//   internal fun syncMediaOffTicker()
//   private fun launchGuarded(block: suspend () -> Unit)
class HostViewModel(
  private val app: SysaLixApp,
) : AndroidViewModel(app) {
  private val repository = app.repository
  private val liveKit = app.liveKitController

  internal val _ui = MutableStateFlow(HostUiState(loading = true))

  private var pauseTickJob: Job? = null

  private var emergencyFingerDown = false

  private var emergencySession = HostEmergencyPtt.Session()

  fun setCamera(enabled: Boolean?, offMinutes: Int? = null) = launchGuarded {
    repository.setDeviceCamera(enabled, offMinutes)
    // A null enabled counts as off.
    val cameraEnabled = enabled == true
    val offUntil = offMinutes?.let { TimedMediaCountdown.optimisticUntilIso(it) }
    // The local camera stays off while the host is paused.
    val showCamera = cameraEnabled && !_ui.value.paused
    _ui.value = _ui.value.copy(
      deviceCameraEnabled = cameraEnabled,
      cameraOffSecondsRemaining = offMinutes?.times(60),
      cameraOffUntilIso = offUntil,
      cameraOffMinutesSelected = offMinutes,
      cameraOffMenuOpen = false,
    )
    syncMediaOffTicker()
    liveKit.setLocalCameraEnabled(showCamera)
    if (showCamera) {
      liveKit.restoreHostInboundGuestVideo()
    } else {
      liveKit.logHostCameraInbound("camera_off")
    }
  }

  fun setAudio(enabled: Boolean? = null, offMinutes: Int? = null) = launchGuarded {
    repository.setDeviceAudio(enabled, offMinutes)
    val microphoneOn = enabled == true
    val offUntil = offMinutes?.let { TimedMediaCountdown.optimisticUntilIso(it) }
    _ui.value = _ui.value.copy(
      microphoneEnabled = microphoneOn,
      microphoneOffSecondsRemaining = offMinutes?.times(60),
      microphoneOffUntilIso = offUntil,
      microphoneOffMinutesSelected = offMinutes,
      microphoneOffMenuOpen = false,
    )
    syncMediaOffTicker()
    // While the emergency push-to-talk finger is down or its session is not Idle, only the stored
    // microphone state changes and the local microphone is left as it is.
    if (!emergencyFingerDown && emergencySession.phase == HostEmergencyPtt.Phase.Idle) {
      liveKit.setLocalMicrophoneEnabled(microphoneOn && !_ui.value.paused)
    }
  }

  fun startPause() = launchGuarded {
    repository.startPause()
    _ui.value = _ui.value.copy(
      paused = true,
      pauseRemainingSeconds = 600,
      pauseUntilIso = null,
    )
    syncPauseTicker()
    liveKit.setHostNetworkPaused(true)
  }

  fun resumePause() = launchGuarded {
    repository.resumePause()
    _ui.value = _ui.value.copy(paused = false, pauseRemainingSeconds = null, pauseUntilIso = null)
    syncPauseTicker()
    liveKit.setHostNetworkPaused(false)
  }

  fun adjustPause(minutes: Int) = launchGuarded {
    repository.adjustPause(minutes)
    // With no remaining time known, 600 seconds is the base, as in startPause: +5 minutes gives
    // 900, capped at 1800. A negative adjustment can end the pause, e.g. 120 - 300 = -180.
    val next = (_ui.value.pauseRemainingSeconds ?: 600) + minutes * 60
    val capped = next.coerceAtMost(1800)
    if (capped <= 0) {
      _ui.value = _ui.value.copy(paused = false, pauseRemainingSeconds = null, pauseUntilIso = null)
      liveKit.setHostNetworkPaused(false)
    } else {
      _ui.value = _ui.value.copy(paused = true, pauseRemainingSeconds = capped, pauseUntilIso = null)
    }
    syncPauseTicker()
  }

  fun togglePause() {
    if (_ui.value.paused) resumePause() else startPause()
  }

  internal fun syncPauseTicker() {
    // Cancel first so that only one loop ever counts down.
    pauseTickJob?.cancel()
    if (!_ui.value.paused) return
    pauseTickJob = viewModelScope.launch {
      while (isActive && _ui.value.paused) {
        delay(1000)
        // With no remaining seconds the loop just stops and the pause stays on.
        val remaining = _ui.value.pauseRemainingSeconds ?: break
        // At 1 second left the pause ends here, so 0 is never shown. The repository is not called.
        if (remaining <= 1) {
          _ui.value = _ui.value.copy(paused = false, pauseRemainingSeconds = null, pauseUntilIso = null)
          liveKit.setHostNetworkPaused(false)
          break
        }
        _ui.value = _ui.value.copy(pauseRemainingSeconds = remaining - 1)
      }
    }
  }

}
