package com.sysalix.app.media.livekit

import android.content.Context
import com.sysalix.app.data.api.DeviceCommandDto
import com.sysalix.app.data.repository.SysaLixRepository
import com.sysalix.app.data.repository.toUpdateOffer
import com.sysalix.app.devicehealth.DeviceCommandProcessor
import com.sysalix.app.devicehealth.DeviceEventReporter
import com.sysalix.app.devicehealth.DeviceHealthCollector
import com.sysalix.app.devicehealth.DeviceHealthSnapshot
import com.sysalix.app.domain.model.DeviceRole
import com.sysalix.app.feature.host.HostVideoRepairPolicy
import com.sysalix.app.kiosk.KioskPolicyManager
import com.sysalix.app.media.sleep.SleepModeCoordinator
import com.sysalix.app.update.AppUpdateCoordinator
import dagger.hilt.android.qualifiers.ApplicationContext
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteVideoTrack
import io.livekit.android.room.track.Track
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class LiveKitSessionController @Inject constructor(
    @ApplicationContext private val context: Context,
    private val repository: SysaLixRepository,
    private val sleepMode: SleepModeCoordinator? = null,
    private val kioskPolicy: KioskPolicyManager? = null,
    private val appUpdater: AppUpdateCoordinator? = null,
) {
    private var room: Room? = null

    /**
     * With SupervisorJob, one failing child does not cancel the scope. Work starts on Main unless
     * it switches dispatcher, as the heartbeat does.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val healthCollector = DeviceHealthCollector(context)
    private val eventReporter = DeviceEventReporter(repository)

    private val _uiState = MutableStateFlow(MediaUiState())

    private var role: DeviceRole = DeviceRole.GUEST
    private var sessionActive = false

    private var guestMetaByIdentity: Map<String, Pair<String, String>> = emptyMap()

    private var heartbeatJob: Job? = null
    private val commandMutex = Mutex()
    private val commandProcessor = DeviceCommandProcessor(repository, sleepMode, appUpdater)

    private var devicePaused = false
    private var reconnectGeneration = 0L
    private var lastMediaConnectedAt: String? = null
    private var lastMediaDisconnectedAt: String? = null
    private var lastSuccessfulReconnectAt: String? = null

    private var serverReachable: Boolean? = null

    private var hostIdentity: String? = null
    private var localIdentity: String? = null
    private var recentReconnectCount: Int = 0

    private var guestRosterMediaByIdentity: Map<String, HostGuestDirectoryEntry> = emptyMap()

    private val processId = UUID.randomUUID().toString()
    private val mediaQuality = MediaQualityTracker()
    private val rendererPool = RemoteVideoRendererPool(bindTimeoutMs = 4_000L)
    private var packetLossWarned = false

    private fun hostVideoRepairCandidates(room: Room): List<HostVideoRepairCandidate> {
        // Only a host builds repair candidates, and any other role gets an empty list.
        if (role != DeviceRole.HOST) return emptyList()
        val now = System.currentTimeMillis()
        return room.remoteParticipants.values.mapNotNull { participant ->
            val identity = participant.identity?.value ?: return@mapNotNull null
            // Participants with a missing or blank identity cannot be matched to directory
            // entries, so they are skipped.
            if (identity.isBlank()) return@mapNotNull null
            // The host and this device itself are never repair candidates.
            if (!hostIdentity.isNullOrBlank() && identity == hostIdentity) return@mapNotNull null
            if (!localIdentity.isNullOrBlank() && identity == localIdentity) return@mapNotNull null

            val memberId = guestMetaByIdentity[identity]?.first
            val directory = guestRosterMediaByIdentity[identity]
            val video = primaryVideo(participant)
            // Both checks are false when the participant has no primary video.
            val repairNeeded = video != null && rendererPool.needsFirstFrameRepair(identity, video, now)
            val frameStalled = video != null && rendererPool.isFrameFlowStalled(identity, video, now)
            // With no directory entry, the guest counts as camera on, not paused and not sleeping.
            val repair = HostVideoRepairPolicy.classify(
                directory?.cameraEnabled ?: true,
                directory?.paused ?: false,
                directory?.sleeping ?: false,
                hostWantsGuestVideo(identity, memberId),
                video != null,
                video != null && rendererPool.isBindingStale(identity, video),
                frameStalled,
                repairNeeded,
            )
            HostVideoRepairCandidate(
                identity,
                repair.needsRepair,
                repair.reason,
            )
        }
    }

    private fun startHeartbeatLoop() {
        // Any earlier loop is cancelled first, so a restart never leaves two heartbeat loops
        // running.
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch(Dispatchers.IO) {
            // sessionActive is checked once per pass, so clearing it stops the loop only after the
            // current pass and its 25 s delay end.
            while (isActive && sessionActive) {
                reportPermissionEventsIfNeeded()
                noteNetworkState()
                val snapshot = collectHealthSnapshot()
                runCatching { repository.heartbeat(snapshot.toDto()) }
                    .onSuccess { response ->
                        noteServerReachable(true)
                        // Pending commands are handled before any update offer is applied, and
                        // only when the heartbeat succeeded.
                        processPendingCommands(response.pendingCommands)
                        response.androidUpdate?.let { offer ->
                            appUpdater?.applyOffer(offer.toUpdateOffer())
                        }
                    }
                    .onFailure { error ->
                        noteServerReachable(false)
                        // A failed heartbeat marks the server unreachable and is reported, but the
                        // loop keeps running.
                        reportAccessFailure(error)
                    }
                // The delay runs after every attempt, so the interval is 25 s plus the request
                // time.
                delay(25_000)
            }
        }
    }

    private fun collectHealthSnapshot(): DeviceHealthSnapshot {
        val snapshot = healthCollector.collect(
            canPublishVideo = _uiState.value.canPublishVideo,
            canPublishAudio = _uiState.value.canPublishAudio,
            devicePaused = devicePaused,
            serverReachable = serverReachable,
            livekitConnected = _uiState.value.phase == ConnectionPhase.Connected,
            lastMediaConnectedAt = lastMediaConnectedAt,
            lastMediaDisconnectedAt = lastMediaDisconnectedAt,
            lastSuccessfulReconnectAt = lastSuccessfulReconnectAt,
            recentReconnectCount = mediaQuality.recentReconnectCount(),
            connectionQuality = mediaQuality.latest.connectionQuality,
            rttMs = mediaQuality.latest.rttMs,
            packetLossPercent = mediaQuality.latest.packetLossPercent,
            jitterMs = mediaQuality.latest.jitterMs,
            localVideoWidth = mediaQuality.latest.inboundVideoWidth,
            localVideoHeight = mediaQuality.latest.inboundVideoHeight,
            localVideoFps = mediaQuality.latest.inboundVideoFps,
            inboundBitrateKbps = mediaQuality.latest.inboundBitrateKbps,
            outboundBitrateKbps = mediaQuality.latest.outboundBitrateKbps,
            adaptiveQuality = mediaQuality.latest.subscriptionQuality,
            mediaHealth = SysaLixMediaQualityPolicy.mediaHealthLabel(
                inCallRoom = _uiState.value.phase == ConnectionPhase.Connected,
                phaseName = _uiState.value.phase.name,
                connectionQualityName = mediaQuality.latest.connectionQuality,
            ).name,
            mediaPlaybackSummary = buildHostGuestMediaSummary(),
            canPublishOwnVideo = room?.localParticipant?.trackPublications
                ?.values
                ?.any { it.kind == Track.Kind.VIDEO && it.track != null && !it.muted },
            kioskState = kioskPolicy?.state?.value,
            updateState = appUpdater?.report?.value,
            processId = processId,
            reconnectCount = reconnectGeneration,
            mediaSessionPhase = _uiState.value.phase.name,
            mediaSessionSuggestion = _uiState.value.connectionReason.ifBlank { null },
            sleepActive = sleepMode?.isSleeping,
        )
        // If the snapshot has no count, the previous value is kept rather than reset to null.
        recentReconnectCount = snapshot.recentReconnectCount ?: recentReconnectCount
        // The previous warned flag goes in and the returned one is stored, so each heartbeat sees
        // the state the last one left. An event is sent only when an event type comes back.
        mediaQuality.packetLossTransitionEvent(packetLossWarned).let { (warned, eventType) ->
            packetLossWarned = warned
            if (eventType != null) {
                eventReporter.report(
                    eventType = eventType,
                    message = "Elevated media packet loss",
                    category = "media",
                    level = "WARN",
                    metadata = mapOf(
                        "packet_loss_percent" to (mediaQuality.latest.packetLossPercent?.toString() ?: ""),
                    ),
                )
            }
        }
        // Dimensions are recorded after the snapshot is built, so they first show up in the next
        // heartbeat's report, about 25 s later.
        val primaryVideo = _uiState.value.hostVideo ?: _uiState.value.guestVideos.firstOrNull()
        val remote = primaryVideo?.videoTrack as? RemoteVideoTrack
        remote?.lastDimensions?.let { dimensions ->
            if (dimensions.width > 0 && dimensions.height > 0) {
                mediaQuality.onInboundVideoDimensions(dimensions.width, dimensions.height)
            }
        }
        return snapshot
    }

    private suspend fun processPendingCommands(commands: List<DeviceCommandDto>) {
        // The lock makes sure two command batches are never processed at the same time.
        commandMutex.withLock {
            commandProcessor.process(commands)
        }
    }

}
