package com.sysalix.app.media.livekit

import android.content.Context
import android.util.Log
import com.sysalix.app.devicehealth.DeviceEventReporter
import com.sysalix.app.devicehealth.DeviceHealthCollector
import com.sysalix.app.domain.model.MediaJoinInfo
import com.sysalix.app.domain.model.SessionMode
import com.sysalix.app.media.audio.AudioDiagnostics
import com.sysalix.app.media.audio.SysaLixAudioDebug
import com.sysalix.app.media.audio.HostLocalMediaAudioPolicy
import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class LiveKitSessionController(
    context: Context,
    private val healthCollector: DeviceHealthCollector,
    private val eventReporter: DeviceEventReporter,
    private val audioDiagnostics: AudioDiagnostics,
) {
  /**
   * The application context is kept so this long-lived controller holds no Activity.
   */
  private val appContext = context.applicationContext
  /**
   * SupervisorJob keeps one failed child from cancelling the others. Main.immediate runs launched
   * work at once when already on the main thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

  private val _uiState = MutableStateFlow(MediaUiState())

  private var room: Room? = null

  private var memberId: String? = null
  private var localIdentity: String? = null
  private var hostIdentity: String? = null
  private var joinedRoomName: String? = null
  private var isGrid: Boolean = false
  private var focusedMemberId: String? = null
  private var remoteVideoAllowed: Boolean = false
  private var guestMetaByIdentity: Map<String, Pair<String, String>> = emptyMap()
  private var emergencyMemberIds: Set<String> = emptySet()
  private var hostEmergencyMicOverride: Boolean = false

  suspend fun setLocalMicrophoneEnabled(enabled: Boolean): Boolean {
    SysaLixAudioDebug.logPublish(localIdentity, "microphone", enabled)
    val result = withContext(Dispatchers.IO) {
      runCatching { room?.localParticipant?.setMicrophoneEnabled(enabled) }
    }
    if (result.isSuccess) {
      _uiState.update { it.copy(microphoneEnabled = enabled) }
    } else {
      eventReporter.report(
          "LOCAL_MIC_PUBLISH_FAILED",
          "Local microphone publish failed",
          "media",
          "WARN",
          mapOf("error" to result.exceptionOrNull()?.message?.take(120).orEmpty()),
      )
    }
    SysaLixAudioDebug.logMode(appContext, "afterMicToggle")
    return result.isSuccess
  }

  suspend fun setHostEmergencyMicOverride(active: Boolean): Boolean {
    hostEmergencyMicOverride = active
    if (!active) {
      // Turning the override off restores the mic to what permission and the forced-off diagnostic
      // allow, rather than always switching it off.
      val shouldMicBeOn =
          _uiState.value.canPublishAudio && !audioDiagnostics.state.value.localMicForcedOff
      setLocalMicrophoneEnabled(shouldMicBeOn)
      if (HostLocalMediaAudioPolicy.emergencyMicOverrideReappliesRemoteAudioPolicy()) {
        reapplyRemoteSubscriptionPolicy("emergency_mic_off")
      }
      logLocalMicPublish(shouldMicBeOn, shouldMicBeOn, "emergency_override_off")
      return true
    }

    if (!healthCollector.hasMicrophonePermission()) {
      // Each failure path resets the override, so the flag stays true only after the microphone
      // was actually enabled.
      hostEmergencyMicOverride = false
      eventReporter.report(
          "EMERGENCY_MIC_PERMISSION_DENIED",
          "Emergency could not transmit — microphone permission denied",
          "media",
          "ERROR",
      )
      return false
    }

    val snapshot = _uiState.value
    val activeRoom = room
    // Transmitting needs a room, roomReady and the Connected phase all at once. Any one missing
    // fails the request.
    if (activeRoom == null || !snapshot.roomReady || snapshot.phase != ConnectionPhase.Connected) {
      hostEmergencyMicOverride = false
      eventReporter.report(
          "EMERGENCY_MIC_FAILED",
          "Emergency could not transmit — media not ready",
          "media",
          "ERROR",
          mapOf(
              "phase" to snapshot.phase.name,
              "room_ready" to snapshot.roomReady.toString(),
              "has_room" to (activeRoom != null).toString(),
          ),
      )
      return false
    }

    val result =
        withContext(Dispatchers.IO) { runCatching { activeRoom.localParticipant.setMicrophoneEnabled(true) } }
    if (result.isFailure) {
      hostEmergencyMicOverride = false
      eventReporter.report(
          "EMERGENCY_MIC_FAILED",
          "Emergency could not transmit — microphone capture failed",
          "media",
          "ERROR",
          mapOf("error" to (result.exceptionOrNull()?.message ?: "enable_failed")),
      )
      return false
    }

    _uiState.update { it.copy(microphoneEnabled = true) }
    if (HostLocalMediaAudioPolicy.emergencyMicOverrideReappliesRemoteAudioPolicy()) {
      reapplyRemoteSubscriptionPolicy("emergency_mic_on")
    }
    logLocalMicPublish(true, true, "emergency_override_on")
    return true
  }

  fun clearHostEmergencyOnOwnerCleared(stopTransmissionId: String?) {
    // Read before clearing so the async cleanup knows whether an override was active. With no
    // override and no stop id there is nothing to undo.
    val wasOverride = hostEmergencyMicOverride
    hostEmergencyMicOverride = false
    if (!wasOverride && stopTransmissionId == null) return
    Log.i(
        "SysaLixMedia",
        "emergency cleared with owner override=$wasOverride stop=${stopTransmissionId != null}",
    )
    scope.launch {
      clearEmergencyOwnerState(wasOverride, stopTransmissionId)
    }
  }

  fun dispose() {
    // The session is stopped before the scope is cancelled. Cancelling the scope also drops any
    // pending clearEmergencyOwnerState launch.
    stopSession()
    scope.cancel()
  }

  private fun applyJoinMetadata(info: MediaJoinInfo) {
    hostIdentity = info.hostIdentity
    joinedRoomName = info.room
    localIdentity = info.identity
    memberId = info.memberId
    focusedMemberId = info.focusedMemberId
    // Every mode other than FOCUS counts as grid.
    isGrid = info.mode != SessionMode.FOCUS
    // If identities repeat, associate keeps the last guest's entry.
    guestMetaByIdentity = info.guests.associate { it.identity to (it.memberId to it.displayName) }
    emergencyMemberIds = info.emergencyMemberIds.toSet()
    remoteVideoAllowed = true

    _uiState.update {
      it.copy(
          isGrid = isGrid,
          hostIdentity = info.hostIdentity,
          focusedMemberId = info.focusedMemberId,
          microphoneEnabled = info.canPublishAudio && info.microphoneEnabled,
          cameraEnabled = info.canPublishVideo && info.cameraEnabled,
          canPublishVideo = info.canPublishVideo,
          canPublishAudio = info.canPublishAudio,
          audioMuted = info.audioMuted,
          videoDisabled = info.videoDisabled,
      )
    }
  }

}
