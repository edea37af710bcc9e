package com.sysalix.app.media.livekit

import android.util.Log
import com.sysalix.app.core.auth.DeviceAccessMonitor
import com.sysalix.app.data.repository.SysaLixRepository
import com.sysalix.app.devicehealth.DeviceEventReporter
import com.sysalix.app.domain.model.DeviceRole
import io.livekit.android.room.Room
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LiveKitSessionController(
    internal val repository: SysaLixRepository,
    internal val accessMonitor: DeviceAccessMonitor,
    private val scope: CoroutineScope,
    internal val eventReporter: DeviceEventReporter,
    private val sessionWatchdogs: SessionWatchdogOwner,
    private val processId: String
) {
    internal val _uiState = MutableStateFlow(MediaUiState())

    private val roomLock = Mutex()
    private val sessionOwners = SessionOwnerRegistry()

    internal var room: Room? = null
    private var role: DeviceRole? = null
    private var reconnectAttempt = 0
    private var reconnectGeneration = 0L
    internal var sessionActive = false
    internal var wasReconnecting = false
    private var mediaPollJob: Job? = null

    fun onPermissionsPossiblyChanged() {
        // Ignore the change when no session is running or access has been revoked.
        if (!sessionActive || accessMonitor.isRevoked()) {
            return
        }
        reportPermissionEventsIfNeeded()
        scope.launch {
            val ui = _uiState.value
            // A forced-off local mic overrides the audio permission from the UI state.
            val audioOut = if (audioDiagnostics.state.value.localMicForcedOff) false else ui.canPublishAudio
            applyPublishFlags(ui.canPublishVideo, audioOut)
        }
    }

    fun claimSessionOwner(): Long = sessionOwners.claim()

    fun releaseSessionOwner(lease: Long) {
        // Only the current lease may release the session; a stale lease leaves the newer owner's
        // room alone.
        if (!sessionOwners.invalidateIfCurrent(lease)) {
            Log.i("SysaLixConnection", "session release ignored lease=$lease owner kept")
            return
        }
        // Capture the owner token now, so a claim made before the lock is taken cancels this
        // release.
        val currentToken = sessionOwners.current()
        scope.launch {
            roomLock.withLock {
                if (sessionOwners.current() != currentToken) {
                    Log.i("SysaLixConnection", "session release superseded lease=$lease")
                    return@withLock
                }
                releaseCurrentRoomAndIdle(stopService = true, resetUi = true)
            }
        }
    }

    suspend fun startSession(expectedRole: DeviceRole, ownerLease: Long) {
        LiveKitRoomReplacement.replaceIf(
            lock = roomLock,
            shouldConnect = {
                if (!sessionOwners.stillOwns(ownerLease)) {
                    Log.i("SysaLixConnection", "session start ignored lease=$ownerLease superseded")
                    return@replaceIf false
                }
                if (accessMonitor.isRevoked()) {
                    return@replaceIf false
                }
                val alreadyConnected =
                    HostSessionBootstrapPolicy.shouldSkipFreshStart(
                        sessionActive = sessionActive,
                        roleMatches = role == expectedRole,
                        roomPresent = room != null,
                        phaseConnected = _uiState.value.phase == ConnectionPhase.Connected,
                        roomReady = _uiState.value.roomReady
                    )
                if (alreadyConnected) {
                    Log.i("SysaLixMedia", "session bootstrap skipped role=$expectedRole alreadyConnected=true")
                    return@replaceIf false
                }
                true
            },
            hasExistingRoom = { room != null },
            teardownExisting = { releaseCurrentRoomAndIdle(stopService = false, resetUi = true) },
            connect = {
                if (!sessionOwners.stillOwns(ownerLease)) {
                    return@replaceIf
                }
                reconnectGeneration += 1
                val generation = reconnectGeneration
                sessionActive = true
                role = expectedRole
                Log.i("SysaLixConnection", "process=$processId session=$generation bootstrap start role=$expectedRole")
                startNetworkMonitor()
                startSleepModeObserver()
                startMediaStatePolling()
                startHeartbeatLoop()
                armSessionWatchdogs(generation)
                eventReporter.report(
                    eventType = "MEDIA_CONNECTING",
                    message = "Joining media session",
                    source = "media",
                    metadata = mapOf("process" to processId, "session" to generation.toString())
                )
                try {
                    // Rethrow cancellation so the coroutine stops instead of the cancel being
                    // reported as a join failure.
                    join(expectedRole, generation)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A failed join that a newer session generation has replaced stays silent, so
                    // it cannot disturb the newer session's state.
                    if (!HostSessionBootstrapPolicy.staleJoinMustAbort(
                            sessionGeneration = generation,
                            currentGeneration = reconnectGeneration
                        )
                    ) {
                        handleJoinFailure(e)
                    }
                } finally {
                    // If another owner claimed the session while this join ran, tear down whatever
                    // room this join left behind.
                    if (!sessionOwners.stillOwns(ownerLease)) {
                        disconnectAndReleaseRoom()
                    }
                }
            }
        )
    }

    private suspend fun join(expectedRole: DeviceRole, generation: Long) {
        // Each check against reconnectGeneration lets a newer startSession, which bumps the
        // counter, make this older join stop at its next stage.
        if (HostSessionBootstrapPolicy.staleJoinMustAbort(generation, reconnectGeneration)) {
            return
        }
        sessionWatchdogs.armConnecting(generation)
        role = expectedRole
        // Any earlier retry, or a Reconnecting or Disconnected phase, shows the reconnect wording
        // instead of the first-connect wording.
        val reconnecting = wasReconnecting || reconnectAttempt > 0 ||
            _uiState.value.phase == ConnectionPhase.Reconnecting ||
            _uiState.value.phase == ConnectionPhase.Disconnected
        _uiState.update {
            it.copy(
                phase = if (reconnecting) ConnectionPhase.Reconnecting else ConnectionPhase.Connecting,
                statusDetail = if (reconnecting) {
                    "Connection temporarily unavailable. Trying again automatically."
                } else {
                    null
                },
                lastPhaseChangeAtMs = System.currentTimeMillis(),
                lastPhaseReason = if (reconnecting) "livekit_connecting" else "backend_connecting"
            )
        }
        Log.i("SysaLixMedia", "join stage=token_fetch role=$expectedRole session=$generation")
        val info = repository.fetchMediaToken()
        // The token fetch suspends, so a newer session may have started while it ran.
        if (HostSessionBootstrapPolicy.staleJoinMustAbort(generation, reconnectGeneration)) {
            return
        }
        Log.i("SysaLixMedia", "join stage=token_ok room=${info.room} identity=${info.identity} host=${info.hostIdentity}")
        applyJoinMetadata(info)
        _uiState.update {
            it.copy(
                lastPhaseReason = "livekit_connecting"
            )
        }
        connectRoom(info, generation)
        // Connecting suspends too, so check again before applying publish flags.
        if (HostSessionBootstrapPolicy.staleJoinMustAbort(generation, reconnectGeneration)) {
            return
        }
        Log.i("SysaLixMedia", "join stage=room_connected room=${info.room} session=$generation")
        // Publish a track only when the token grants it and the device has it enabled.
        val whipVideo = info.canPublishVideo && info.cameraEnabled
        val whipAudio = info.canPublishAudio && info.microphoneEnabled
        applyPublishFlags(camera = whipVideo, microphone = whipAudio)
        reconcileAudioPolicy("after_connect_local_publish")
        schedulePostGraceAudioConvergence("after_connect_local_publish")
        startHeartbeatLoop()
        // Start polling only if no poller is running, so two pollers never run at once.
        if (mediaPollJob?.isActive != true) {
            startMediaStatePolling()
        }
        // Reset only after a successful connect, so the next join counts as a reconnect only if
        // something fails again.
        reconnectAttempt = 0
        armSessionWatchdogs(generation)
    }

}
