package com.sysalix.app.media.livekit

import android.content.Context
import android.media.AudioManager
import android.util.Log
import com.sysalix.app.devicehealth.DeviceHealthCollector
import com.sysalix.app.domain.model.DeviceRole
import com.sysalix.app.domain.model.MediaJoinInfo
import com.sysalix.app.media.audio.SysaLixAudioDebug
import io.livekit.android.AudioOptions
import io.livekit.android.AudioType
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.room.Room
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.VideoCaptureParameter
import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.VideoPreset169
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import livekit.org.webrtc.RtpParameters
import livekit.org.webrtc.audio.JavaAudioDeviceModule

/**
 * Owns one LiveKit room per join, tags each join with a generation, and publishes connection and
 * publish state through _uiState.
 */
internal class LiveKitSessionController(
    private val appContext: Context,
    private val scope: CoroutineScope,
    private val healthCollector: DeviceHealthCollector,
    private val sessionWatchdogs: SessionWatchdogOwner,
    private val processId: String,
) {

    private val _uiState = MutableStateFlow(MediaUiState())
    private var role: DeviceRole = DeviceRole.GUEST
    private var room: Room? = null
    private var localIdentity: String? = null
    private var eventsJob: Job? = null
    private var isGrid: Boolean = false
    private var focusedMemberId: String? = null
    private var reconnectGeneration: Long = 0L

    /**
     * The generation passed in is checked against reconnectGeneration after each suspending step,
     * so a join overtaken by a newer one releases only what it created.
     */
    private suspend fun connectRoom(info: MediaJoinInfo, generation: Long) {
        val audioHandler = AudioSwitchHandler(appContext.applicationContext).apply {
            audioMode = AudioManager.MODE_IN_COMMUNICATION
        }
        // Room creation runs on the IO dispatcher. reconnectGeneration can change while it runs,
        // hence the check right after.
        val created = withContext(Dispatchers.IO) {
            LiveKit.create(
                appContext = appContext.applicationContext,
                options = RoomOptions(
                    adaptiveStream = SysaLixMediaQualityPolicy.adaptiveStreamForRole(role == DeviceRole.HOST),
                    dynacast = true,
                    audioTrackCaptureDefaults = LocalAudioTrackOptions(
                        echoCancellation = true,
                        noiseSuppression = true,
                        autoGainControl = true,
                        highPassFilter = true,
                        typingNoiseDetection = true,
                    ),
                    videoTrackCaptureDefaults = LocalVideoTrackOptions(
                        position = CameraPosition.FRONT,
                        captureParams = VideoCaptureParameter(
                            width = 1280,
                            height = 720,
                            maxFps = 30,
                        ),
                    ),
                    videoTrackPublishDefaults = VideoTrackPublishDefaults(
                        videoEncoding = VideoEncoding(
                            maxBitrate = 1_500_000,
                            maxFps = 30,
                        ),
                        simulcast = true,
                        videoCodec = "vp8",
                        degradationPreference = RtpParameters.DegradationPreference.BALANCED,
                        videoSimulcastLayers = listOf(
                            VideoPreset169.H180,
                            VideoPreset169.H360,
                            VideoPreset169.H720,
                        ),
                    ),
                ),
                overrides = LiveKitOverrides(
                    audioOptions = AudioOptions(
                        audioOutputType = AudioType.CallAudioType(),
                        audioHandler = audioHandler,
                        javaAudioDeviceModuleCustomizer = { builder: JavaAudioDeviceModule.Builder ->
                            builder.setUseHardwareAcousticEchoCanceler(true)
                            builder.setUseHardwareNoiseSuppressor(true)
                        },
                    ),
                ),
            )
        }
        // A newer join started while the room was being created; drop this one.
        if (HostSessionBootstrapPolicy.staleJoinMustAbort(generation, reconnectGeneration)) {
            // The superseded room was never stored in room, so closing it leaves the current room
            // untouched.
            closeSupersededRoom(created)
            return
        }
        room = created
        Log.i(
            "SysaLixAudio",
            "roomCreated role=$role handler=${SysaLixAudioDebug.describeHandler(created.audioHandler)}",
        )
        SysaLixAudioDebug.logMode(appContext, "beforeConnect")
        // Events are observed before connecting so that events raised during the connect are not
        // missed.
        eventsJob = scope.launch { observeRoomEvents(created) }

        Log.i("SysaLixMedia", "join stage=livekit_connect_start room=${info.room}")
        withContext(Dispatchers.IO) {
            connectRoomOnIo(created, info)
        }
        // If the join went stale during connect, a room this join still owns gets a full
        // disconnect and release. One already replaced is only closed, so the newer room is not
        // torn down.
        if (HostSessionBootstrapPolicy.staleJoinMustAbort(generation, reconnectGeneration)) {
            if (room == created) {
                disconnectAndReleaseRoom()
            } else {
                closeSupersededRoom(created)
            }
            return
        }
        Log.i("SysaLixMedia", "join stage=livekit_connect_ok remotes=${created.remoteParticipants.size}")
        applySubscriptionPolicy(created)
        rebuildTracks(created)
        scheduleDeferredTrackRebuild()
        if (role == DeviceRole.GUEST) {
            logGuestHostVideoState(created, "afterConnect", info.room)
        } else if (role == DeviceRole.HOST) {
            Log.i(
                "SysaLixMedia",
                "room connect result=ok room=${info.room} remotes=${created.remoteParticipants.size} grid=$isGrid focus=$focusedMemberId",
            )
            logHostConnectingVideoIfNeeded(created)
        }
        SysaLixAudioDebug.logMode(appContext, "afterConnect")
        dumpAudioPath("afterConnect")
        markMediaConnected()
        // The connecting watchdog is cancelled only after every stale check has passed, so a stale
        // join never cancels the newer join's watchdog.
        sessionWatchdogs.cancelConnecting()
        Log.i(
            "SysaLixConnection",
            "process=$processId session=$generation phase=connected reason=room_connected",
        )
        // A successful connect clears the error and every reconnect counter, so later reconnect
        // backoff starts from zero.
        _uiState.update {
            it.copy(
                phase = ConnectionPhase.Connected,
                error = null,
                mediaConnected = true,
                reconnectAttempt = 0,
                reconnectingSinceMs = 0L,
                lastReconnectDelayMs = 0L,
                reconnectReason = "",
            )
        }
    }

    private suspend fun applyPublishFlags(camera: Boolean, microphone: Boolean) {
        // Without a room, this does nothing and the UI flags stay as they are.
        val current = room ?: return
        // This equals camera && hasCameraPermission(). When camera is false, the permission is not
        // queried.
        val requestCamera = camera && healthCollector.hasCameraPermission().let { hasCamera ->
            if (camera && !hasCamera) {
                false
            } else {
                true
            }
        }
        val requestMic = microphone && healthCollector.hasMicrophonePermission().let { hasMic ->
            if (microphone && !hasMic) {
                false
            } else {
                true
            }
        }
        // Only true when the camera was asked for and permission is granted. For example,
        // camera=true without permission gives false.
        val localCamera = camera && requestCamera
        val localMic = microphone && requestMic
        SysaLixAudioDebug.logPublish(localIdentity, "microphone", localMic)
        SysaLixAudioDebug.logPublish(localIdentity, "camera", localCamera)
        val result = withContext(Dispatchers.IO) {
            applyPublishFlagsResult(current, localCamera, localMic)
        }
        // The permission error is shown only when publishing failed and a requested device lacked
        // permission. Other failures set no error here.
        val denied = result.isFailure && ((camera && !requestCamera) || (microphone && !requestMic))
        if (denied) {
            _uiState.update {
                it.copy(
                    error = "Camera or microphone permission is required. Open Android Settings to allow SysaLix, then return here.",
                )
            }
        }
        // Permission events are reported whether or not publishing succeeded.
        reportPermissionEventsIfNeeded()
        // The UI flags change only on success, so a failed publish keeps the previous mic and
        // camera state.
        if (result.isSuccess) {
            _uiState.update {
                it.copy(
                    isMicEnabled = localMic,
                    isCameraEnabled = localCamera,
                )
            }
        }
    }

}
