package com.sysalix.app.media.livekit

import android.content.Context
import com.sysalix.app.core.auth.AccessState
import com.sysalix.app.core.auth.DeviceAccessMonitor
import com.sysalix.app.domain.model.DeviceRole
import com.sysalix.app.feature.guest.GuestHostReceiveControl
import com.sysalix.app.feature.host.HostLocalPublicationRecovery
import com.sysalix.app.feature.host.HostVideoRecoveryTracker
import com.sysalix.app.service.SysaLixSessionService
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoQuality
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LiveKitSessionController(
    private val appContext: Context,
    private val accessMonitor: DeviceAccessMonitor,
    private val scope: CoroutineScope,
) {
    private val _uiState = MutableStateFlow(MediaUiState())
    private var role: DeviceRole? = null
    private var room: Room? = null
    private var sessionActive = false
    private var heartbeatJob: Job? = null
    private var mediaPollJob: Job? = null
    private var sleepObserverJob: Job? = null
    private var speakingRefreshJob: Job? = null
    private var postGraceAudioJob: Job? = null
    private var duplicateRetryJob: Job? = null
    private var hostEmergencyMicOverride = false
    private var guestHostTrackSeenActive: Track? = null
    private var guestHostStreamPausedSinceMs = 0L
    private var guestHostStreamPausedReported = false
    private var lastSpeakerMuteApplied: Boolean? = null
    private var lastConnectingVideoLog: String? = null
    private var lastRenderHealthLog: String? = null
    private var lastGuestRenderHealthLog: String? = null
    private var lastHostAudioHealthLog: String? = null
    private var lastLocalAudioOn: Boolean? = null
    private var lastLocalAudioAtMs = 0L
    private var lastLocalCameraOn: Boolean? = null
    private var lastHostAudioIncomingEnabled = false
    private var lastHostAudioIncomingAtMs = 0L
    private var lastHostVideoIncomingEnabled = false
    private var lastHostVideoIncomingAtMs = 0L
    private var lastLocalMicPublishLog: String? = null
    private var lastLocalCameraAtMs = 0L
    private var lastLocalPaused: Boolean? = null
    private var lastLocalPauseAtMs = 0L
    private var duplicateIdentityAttempts = 0
    private var reconnectGeneration = 0L
    private val activeSpeakerTracker = ActiveSpeakerTracker()
    private val hostVideoReceiveHold = ReceiveIntentHold()
    private val hostAudioReceiveHold = ReceiveIntentHold()
    private val reconnectOwner = ReconnectCoordinator()
    private val sessionWatchdogs = SessionWatchdogOwner()
    private val roomLock = Mutex()
    private val sessionOwners = SessionOwnerRegistry()
    private val rendererPool = RemoteVideoRendererPool()
    private val resubscribeGate = HostVideoResubscribeGate()
    private val audioResubscribeGate = HostAudioResubscribeGate()
    private val videoRecovery = HostVideoRecoveryTracker()
    private val guestVideoRecovery = HostVideoRecoveryTracker()
    private val hostLocalRecovery = HostLocalPublicationRecovery()
    private val guestDirectVideoHealth = DirectVideoRendererHealthTracker()
    private val lastVideoQualityBySid = mutableMapOf<String, VideoQuality>()

    // Replaces the room only while the session is still live for this generation.
    private suspend fun reconnectOnce(expectedRole: DeviceRole, generation: Long): Boolean {
        val joined = LiveKitRoomReplacement.replaceIf(
            roomLock,
            { sessionActive && !accessMonitor.isRevoked() && reconnectGeneration == generation },
            { room != null },
            {
                setSdkReconnectInProgress(false)
                // Bumping the generation before the old room is released makes any other reconnect
                // still holding the old value fail its check. For example, generation 3 becomes 4,
                // and a pending attempt for 3 is dropped.
                reconnectGeneration = generation + 1
                disconnectAndReleaseRoom()
            },
            {
                // Joins with the generation just set, so a stop or revocation during the join can
                // make this join stale.
                join(expectedRole, reconnectGeneration)
                true
            },
        )
        // A null or false result from replaceIf both count as not joined.
        return joined == true
    }

    private fun teardownForRevocation() {
        // Invalidating and clearing sessionActive before launching means a reconnect that is
        // waiting for roomLock already sees the session as dead.
        sessionOwners.invalidateCurrent()
        sessionActive = false
        setSdkReconnectInProgress(false)
        reconnectOwner.stop()
        scope.launch {
            roomLock.withLock {
                // The UI is not reset to idle here because the Revoked state is written next while
                // the same lock is still held.
                releaseCurrentRoomAndIdle(stopService = true, resetUi = false)
                _uiState.value = MediaUiState(
                    phase = ConnectionPhase.Revoked,
                    statusMessage = AccessState.message(accessMonitor.verdict.value, accessMonitor.serverMessage.value),
                )
            }
        }
    }

    fun stopSession() {
        sessionOwners.invalidateCurrent()
        // Captured after invalidation, so a later stop or start that invalidates again makes this
        // queued release skip.
        val generation = sessionOwners.current()
        scope.launch {
            roomLock.withLock {
                if (sessionOwners.current() != generation) return@withLock
                releaseCurrentRoomAndIdle(stopService = true, resetUi = true)
            }
        }
    }

    private suspend fun releaseCurrentRoomAndIdle(stopService: Boolean, resetUi: Boolean) {
        // Cleared first so reconnectOnce's check fails for the rest of this teardown.
        sessionActive = false
        setSdkReconnectInProgress(false)
        reconnectOwner.stop()
        // Every teardown advances the generation, and resetUi compares this captured value with
        // the current one.
        val generation = reconnectGeneration + 1
        reconnectGeneration = generation
        disconnectAndReleaseRoom()
        stopNetworkMonitor()
        heartbeatJob?.cancel()
        sessionWatchdogs.stop()
        mediaPollJob?.cancel()
        sleepObserverJob?.cancel()
        heartbeatJob = null
        mediaPollJob = null
        sleepObserverJob = null
        hostEmergencyMicOverride = false
        // Per-room caches and recovery trackers are cleared so the next room starts with no state
        // from this one.
        lastVideoQualityBySid.clear()
        resubscribeGate.clear()
        audioResubscribeGate.clear()
        guestHostTrackSeenActive = null
        guestHostStreamPausedSinceMs = 0L
        guestHostStreamPausedReported = false
        postGraceAudioJob?.cancel()
        postGraceAudioJob = null
        lastSpeakerMuteApplied = null
        videoRecovery.clear()
        guestVideoRecovery.clear()
        hostLocalRecovery.clear()
        duplicateIdentityAttempts = 0
        duplicateRetryJob?.cancel()
        duplicateRetryJob = null
        guestDirectVideoHealth.clear()
        activeSpeakerTracker.clear()
        speakingRefreshJob?.cancel()
        // Reset per-session log dedupe caches and local media state.
        lastConnectingVideoLog = null
        lastRenderHealthLog = null
        lastGuestRenderHealthLog = null
        lastHostAudioHealthLog = null
        lastLocalMicPublishLog = null
        lastLocalAudioOn = null
        lastLocalAudioAtMs = 0L
        lastLocalCameraOn = null
        lastLocalCameraAtMs = 0L
        lastLocalPaused = null
        lastLocalPauseAtMs = 0L
        // The next receive flag is derived from the current one and the stop reason, not simply
        // set to false.
        lastHostAudioIncomingEnabled = GuestHostReceiveControl.audioIncomingAfter(
            lastHostAudioIncomingEnabled,
            GuestHostReceiveControl.RoomEnd.SESSION_STOPPED,
        )
        lastHostAudioIncomingAtMs = 0L
        lastHostVideoIncomingEnabled = GuestHostReceiveControl.videoIncomingAfter(
            lastHostVideoIncomingEnabled,
            GuestHostReceiveControl.RoomEnd.SESSION_STOPPED,
        )
        lastHostVideoIncomingAtMs = 0L
        hostAudioReceiveHold.release()
        hostVideoReceiveHold.release()
        rendererPool.clear()
        if (stopService) {
            SysaLixSessionService.stop(appContext)
        }
        // The UI is reset only when the caller asks for it and the policy confirms that this
        // teardown is not stale.
        if (
            resetUi &&
            HostSessionBootstrapPolicy.staleTeardownMayResetUi(
                failedGenerationAlive = !sessionActive,
                roomStillPresent = room != null,
                expectedGeneration = generation,
                currentGeneration = reconnectGeneration,
            )
        ) {
            _uiState.value = MediaUiState()
        }
    }

}
