package com.sysalix.app.media.livekit

import android.content.Context
import android.util.Log
import com.sysalix.app.SysaLixApp
import com.sysalix.app.core.auth.DeviceAccessMonitor
import com.sysalix.app.data.repository.SysaLixRepository
import com.sysalix.app.devicehealth.DeviceCommandCompletionLedger
import com.sysalix.app.devicehealth.DeviceCommandProcessor
import com.sysalix.app.devicehealth.DeviceEventReporter
import com.sysalix.app.devicehealth.DeviceHealthCollector
import com.sysalix.app.domain.model.DeviceRole
import com.sysalix.app.domain.model.MediaSessionState
import com.sysalix.app.feature.host.HostLocalPublicationRecovery
import com.sysalix.app.feature.host.HostVideoRecoveryTracker
import com.sysalix.app.kiosk.KioskPolicyManager
import com.sysalix.app.media.audio.AudioDiagnostics
import com.sysalix.app.media.audio.CallAnswerMediaSession
import com.sysalix.app.media.sleep.SleepModeCoordinator
import com.sysalix.app.update.AppUpdateCoordinator
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoQuality
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LiveKitSessionController(
    private val appContext: Context,
    private val repository: SysaLixRepository,
    private val accessMonitor: DeviceAccessMonitor = DeviceAccessMonitor(),
    private val sleepMode: SleepModeCoordinator? = null,
    private val kioskPolicy: KioskPolicyManager? = null,
    private val appUpdater: AppUpdateCoordinator? = null,
) {
    private var deferredRebuildJob: Job? = null
    private var devicePaused = false
    private var duplicateIdentityAttempts = 0
    private var duplicateRetryJob: Job? = null
    private var eventsJob: Job? = null
    private var guestEmergencyActive = false
    private var guestHostStreamPausedReported = false
    private var guestHostStreamPausedSinceMs = 0L
    private var guestHostTrackSeenActive: Track? = null
    private var hostEmergencyAudioOverride = false
    private var hostEmergencyMicOverride = false
    private var hostIdentity: String? = null
    private var hostNetworkPaused = false
    /**
     * Volatile makes a write from one thread visible to reads on any other thread.
     */
    @Volatile
    private var intentionalRoomClose = false
    private var joinedRoomName: String? = null
    private var lastConnectingVideoLog: String? = null
    private var lastGuestRenderHealthLog: String? = null
    private var lastHostAudioHealthLog: String? = null
    private var lastHostAudioIncomingAtMs = 0L
    private var lastHostVideoIncomingAtMs = 0L
    private var lastHostVideoPublicationSid: String? = null
    private var lastLocalAudioAtMs = 0L
    private var lastLocalAudioOn: Boolean? = null
    private var lastLocalCameraAtMs = 0L
    private var lastLocalCameraOn: Boolean? = null
    private var lastLocalMicPublishLog: String? = null
    private var lastLocalPauseAtMs = 0L
    private var lastLocalPaused: Boolean? = null
    private var lastMediaConnectedAt: String? = null
    private var lastMediaDisconnectedAt: String? = null
    private var lastRenderHealthLog: String? = null
    private var lastSpeakerMuteApplied: Boolean? = null
    private var lastSuccessfulReconnectAt: String? = null
    private var localIdentity: String? = null
    private var mediaSessionConnected = false
    private var memberId: String? = null
    private var networkAvailable: Boolean? = null
    private var packetLossWarned = false
    private var recentReconnectCount = 0
    private var reconnectAttempt = 0
    private var reconnectGeneration = 0L
    private var sdkResumeDeadlineJob: Job? = null
    private var serverReachable: Boolean? = null
    private var sessionActive = false
    private var sleepObserverJob: Job? = null
    private var speakingRefreshJob: Job? = null

    /** Live [Room] for the current session, or null between sessions. */
    private var room: Room? = null

    /**
     * SupervisorJob keeps one failed child from cancelling its siblings or the scope, and
     * Main.immediate runs a launch inline when the caller is already on the main thread instead of
     * queuing it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val healthCollector = DeviceHealthCollector(appContext)
    private val eventReporter = DeviceEventReporter(repository, scope)
    private var networkMonitor: NetworkConnectivityMonitor? = null
    private val _uiState = MutableStateFlow(MediaUiState())
    val uiState: StateFlow<MediaUiState> = _uiState.asStateFlow()
    private val mediaStatePoller = SharedMediaStatePoller { repository.fetchMediaState() }
    val mediaSessionState: StateFlow<MediaSessionState> = mediaStatePoller.state
    private val audioDiagnostics = AudioDiagnostics()

    /**
     * While the role is UNKNOWN, the passive recovery tick takes the else branch and does nothing.
     */
    private var role: DeviceRole = DeviceRole.UNKNOWN
    private var isGrid = true
    private var focusedMemberId: String? = null
    private var guestMetaByIdentity: Map<String, Pair<String, String>> = emptyMap()
    private val activeSpeakerTracker = ActiveSpeakerTracker()
    /** True while the SDK owns reconnect recovery. */
    @Volatile
    private var sdkReconnectInProgress = false
    private var postGraceAudioJob: Job? = null
    /**
     * Incoming audio, remote video and the host camera all default to allowed until something
     * turns them off.
     */
    private var incomingAudioAllowed = true
    private var remoteVideoAllowed = true
    private var hostCameraEnabled = true
    private var lastCameraPublishDesired: Boolean? = null
    /** Guest host-camera log throttle. */
    private var lastGuestHostCameraLog = ""
    private var lastHostAudioIncomingEnabled: Boolean = true
    private var lastHostVideoIncomingEnabled: Boolean = true
    /** Receive holds for the host's video and audio. */
    private val hostVideoReceiveHold = ReceiveIntentHold()
    private val hostAudioReceiveHold = ReceiveIntentHold()
    private var wasReconnecting = false
    private var currentTimeMs: () -> Long = { System.currentTimeMillis() }
    /**
     * Runs app-side reconnect attempts while the session is active and access is not revoked.
     */
    private val reconnectOwner = ReconnectCoordinator(
        scope = scope,
        shouldRun = { sessionActive && !accessMonitor.isRevoked() },
        performAttempt = { _ -> runReconnectAttempt() },
        onPhaseChanged = ::onReconnectPhaseChanged,
    )
    /**
     * This uses the same run condition as the reconnect coordinator, so both stop together once
     * the session ends or access is revoked.
     */
    private val sessionWatchdogs = SessionWatchdogOwner(
        scope = scope,
        shouldRun = { sessionActive && !accessMonitor.isRevoked() },
        sessionGeneration = { reconnectGeneration },
        phase = { _uiState.value.phase },
        onConnectingStale = { gen ->
            // While the SDK reports a reconnect attempt, the app defers to the SDK rather than
            // starting a competing {@link Room#connect}.
            if (SessionReconnectPolicy.shouldDeferAutomaticAppReconnect(sdkReconnectInProgress)) {
                // This only logs. No app reconnect is scheduled here, so the SDK attempt is not
                // raced by a second connect.
                Log.i(
                    "SysaLixConnection",
                    "process=$processId session=$gen phase=reconnecting reason=sdk_reconnect_owns_recovery",
                )
            } else {
                Log.i(
                    "SysaLixConnection",
                    "process=$processId session=$gen phase=connecting -> reconnecting reason=connecting_stale",
                )
                // This runs only when the SDK is not already reconnecting.
                scheduleReconnect()
            }
        },
        onPassiveRecoverTick = { gen ->
            val current = room ?: return@SessionWatchdogOwner
            val now = System.currentTimeMillis()
            when (role) {
                DeviceRole.HOST -> {
                    // Hosts repair their own publications before the video watchdog pass, and both
                    // use the same now.
                    recoverHostLocalPublications(current, now)
                    runHostVideoWatchdogPass(current, gen, now)
                }
                // Guests only check the host's incoming media.
                DeviceRole.GUEST -> runGuestHostMediaRecovery(current, gen, now)
                else -> Unit
            }
        },
    )

    /**
     * This is a coroutine Mutex: waiters suspend rather than block the main thread. It is not
     * reentrant, so a holder that locks it again suspends forever.
     */
    private val roomLock = kotlinx.coroutines.sync.Mutex()
    private val sessionOwners = SessionOwnerRegistry()

    private var heartbeatJob: Job? = null
    private var mediaPollJob: Job? = null
    private var emergencyMemberIds: Set<String> = emptySet()

    /**
     * This lock is separate from roomLock, so command handling and room changes do not serialize
     * behind each other.
     */
    private val commandMutex = kotlinx.coroutines.sync.Mutex()
    private val commandLedger = DeviceCommandCompletionLedger()
    private val commandProcessor =
        DeviceCommandProcessor(
            ledger = commandLedger,
            ack = { repository.ackDeviceCommand(it) },
            complete = { id, success, err, msg -> repository.completeDeviceCommand(id, success, err, msg) },
            execute = { cmd -> executeCommand(cmd) },
            log = { msg -> Log.i("SysaLixCommand", msg) },
        )
    private val callAnswerSession = CallAnswerMediaSession()
    /**
     * This falls back to "unknown" when the application context is not a SysaLixApp, so log lines
     * always carry a process value.
     */
    private val processId: String = (appContext.applicationContext as? SysaLixApp)?.processId ?: "unknown"
    private val mediaQuality = MediaQualityTracker()
    /** Set once a permission denial has been reported. */
    private val reportedCameraPermissionDenied = AtomicBoolean(false)
    /**
     * The mic flag is kept apart from the camera flag, so each denial is reported independently.
     */
    private val reportedMicPermissionDenied = AtomicBoolean(false)

    // ── Persistent remote-video renderer pool ────────────────────

    private val rendererPool = RemoteVideoRendererPool()
    private val resubscribeGate = HostVideoResubscribeGate()
    private val audioResubscribeGate = HostAudioResubscribeGate()
    /**
     * Host and guest use separate recovery trackers, so state from one role never leaks into the
     * other's decisions.
     */
    private val videoRecovery = HostVideoRecoveryTracker()
    private val guestVideoRecovery = HostVideoRecoveryTracker()
    private val hostLocalRecovery = HostLocalPublicationRecovery()
    private val guestDirectVideoHealth = DirectVideoRendererHealthTracker()
    private var guestRosterMediaByIdentity: Map<String, HostGuestDirectoryEntry> = emptyMap()
    private val modeSwitchTiming = ModeSwitchTiming()
    private val lastVideoQualityBySid = mutableMapOf<String, VideoQuality>()
}
