/*
 * Drives one LiveKit room per session for a host or guest device and publishes the outcome through
 * _uiState. startSession and reconnectOnce replace the room through LiveKitRoomReplacement under
 * roomLock, fetch a token, connect, and stamp the join with reconnectGeneration; delayed jobs,
 * watchdog ticks and teardowns capture that number and drop out once it has moved on. Room events,
 * backend media-state snapshots, the heartbeat loop and watchdog ticks feed one reconciliation
 * path that sets subscriptions, speaker mute, local publishing and the tile list. Local taps and
 * intents carry timestamps, so an older snapshot cannot undo them. SDK publish calls switch to
 * Dispatchers.IO.
 */
package com.sysalix.app.media.livekit

import android.content.Context
import android.media.AudioManager
import android.util.Log
import com.sysalix.app.SysaLixApp
import com.sysalix.app.core.auth.AccessState
import com.sysalix.app.core.auth.DeviceAccessMonitor
import com.sysalix.app.data.api.DeviceCommandDto
import com.sysalix.app.data.repository.SysaLixRepository
import com.sysalix.app.data.repository.toUpdateOffer
import com.sysalix.app.devicehealth.DeviceCommandCompletionLedger
import com.sysalix.app.devicehealth.DeviceCommandProcessor
import com.sysalix.app.devicehealth.DeviceEventReporter
import com.sysalix.app.devicehealth.DeviceHealthCollector
import com.sysalix.app.devicehealth.DeviceHealthSnapshot
import com.sysalix.app.devicehealth.DiagnosticTonePlayer
import com.sysalix.app.domain.model.DeviceRole
import com.sysalix.app.domain.model.MediaJoinInfo
import com.sysalix.app.domain.model.MediaSessionState
import com.sysalix.app.domain.model.PendingDeviceCommand
import com.sysalix.app.domain.model.SessionMode
import com.sysalix.app.feature.guest.GuestHostCameraRecovery
import com.sysalix.app.feature.guest.GuestHostMediaRecovery
import com.sysalix.app.feature.guest.GuestHostReceiveControl
import com.sysalix.app.feature.guest.GuestHostVideoPolicy
import com.sysalix.app.feature.host.HostConnectingVideoReason
import com.sysalix.app.feature.host.HostLocalPublicationRecovery
import com.sysalix.app.feature.host.HostVideoRecoveryTracker
import com.sysalix.app.feature.host.HostVideoRepairPolicy
import com.sysalix.app.kiosk.KioskPolicyManager
import com.sysalix.app.media.audio.AudioDiagnostics
import com.sysalix.app.media.audio.AudioOffPolicy
import com.sysalix.app.media.audio.CallAnswerActivationPolicy
import com.sysalix.app.media.audio.CallAnswerMediaSession
import com.sysalix.app.media.audio.CallRingPolicy
import com.sysalix.app.media.audio.HostLocalMediaAudioPolicy
import com.sysalix.app.media.audio.LocalIncomingAudioIntent
import com.sysalix.app.media.audio.SysaLixAudioDebug
import com.sysalix.app.media.audio.SysaLixMediaPolicy
import com.sysalix.app.media.sleep.SleepMediaStateReconcile
import com.sysalix.app.media.sleep.SleepModeCoordinator
import com.sysalix.app.media.sleep.SleepWakeMediaPolicy
import com.sysalix.app.service.SysaLixSessionService
import com.sysalix.app.update.AppUpdateCoordinator
import io.livekit.android.AudioOptions
import io.livekit.android.AudioType
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.RemoteVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoCaptureParameter
import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.VideoPreset169
import io.livekit.android.room.track.VideoQuality
import io.livekit.android.room.track.VideoTrack
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import livekit.org.webrtc.RtpParameters
import livekit.org.webrtc.audio.JavaAudioDeviceModule

internal const val OWNER_CLEARED_MIC_REASSERT_MS = 1_000L

// Limit for the host video waiting diagnostic in runGuestHostMediaRecovery.
private const val GUEST_VIDEO_STUCK_LOG_INTERVAL_MS = 23_000L

/**
 * Owns LiveKit Room lifecycle.
 *
 * Owns one LiveKit room per join, tags each join with a generation, and publishes connection and
 * publish state through _uiState.
 */
class LiveKitSessionController(
    context: Context,
    internal val repository: SysaLixRepository,
    internal val accessMonitor: DeviceAccessMonitor = DeviceAccessMonitor(),
    private val sleepMode: SleepModeCoordinator? = null,
    kiosk: KioskPolicyManager? = null,
    updater: AppUpdateCoordinator? = null,
) {
    /**
     * Only the application context is held, so an activity passed in is not kept alive by the
     * controller.
     */
    private val appContext = context.applicationContext
    private val kioskPolicy = kiosk
    private val appUpdater = updater
    /**
     * Pending delayed rebuild from scheduleDeferredTrackRebuild. Each new request cancels the
     * previous one, so only the latest pair of passes runs.
     */
    private var deferredRebuildJob: Job? = null
    /**
     * Local pause flag. While it is set, the camera intent is forced off, the snapshot microphone
     * value is masked, and health snapshots report it. Local pause calls write it, and so do
     * snapshots that are not older than the last local pause.
     */
    private var devicePaused = false
    /**
     * Number of bounded duplicate-identity retries used so far. markMediaConnected, an app rejoin
     * and teardown reset it to 0.
     */
    private var duplicateIdentityAttempts = 0
    /**
     * Running duplicate-identity retry. While it is active, handleNetworkRestored passes
     * duplicateIdentityHold = true to the reconnect policy.
     */
    internal var duplicateRetryJob: Job? = null
    /**
     * Collector of the current room's events. It is cancelled when that room is released, so a
     * dead room stops feeding handleRoomEvent.
     */
    private var eventsJob: Job? = null
    /**
     * Guest only: the snapshot reports an emergency for this guest. It raises the requested host
     * video quality and is an input to the host-video wish.
     */
    private var guestEmergencyActive = false
    /**
     * Set once MEDIA_HOST_STREAM_PAUSED_LONG has been reported for the current paused-stall
     * episode, so the event fires at most once per episode.
     */
    private var guestHostStreamPausedReported = false
    /**
     * Start of the current episode in which the host video is stalled while the same, previously
     * active track reports PAUSED. 0 means no episode is running.
     */
    private var guestHostStreamPausedSinceMs = 0L
    /**
     * Last host video track seen with ACTIVE stream state. It is compared by reference, so PAUSED
     * on that same track can be told apart from a brand-new track.
     */
    private var guestHostTrackSeenActive: Track? = null
    /**
     * Guest only: snapshot flag that lets this guest hear the host even when its normal
     * incoming-audio policy would not.
     */
    private var hostEmergencyAudioOverride = false
    /**
     * Host emergency transmit flag. While it is true, the microphone is enabled even when pause or
     * publish policy would keep it off; applyHostNetworkPaused uses it as the mic state.
     */
    internal var hostEmergencyMicOverride = false
    /**
     * LiveKit identity of the host, taken from the token. A snapshot without a host identity keeps
     * the known value.
     */
    private var hostIdentity: String? = null
    /**
     * On a host this is its own pause; on a guest it is the host's pause from the snapshot. Both
     * sides use it to hold back subscriptions, publishing and speaker output.
     */
    private var hostNetworkPaused = false
    /**
     * True while this controller closes a room itself. handleRoomEvent drops every event in that
     * window, so the close is not taken as a lost connection. It is volatile because it is written
     * around suspending disconnect calls and read by the event collector.
     */
    @Volatile
    private var intentionalRoomClose = false
    /**
     * Room name from the last token, used only in guest video log lines.
     */
    private var joinedRoomName: String? = null
    /**
     * Log dedupe caches. Each holds the last text written for its diagnostic, a line is logged
     * only when it differs, and teardown resets them to null.
     */
    private var lastConnectingVideoLog: String? = null
    private var lastGuestRenderHealthLog: String? = null
    private var lastHostAudioHealthLog: String? = null
    /**
     * When the guest last applied a host audio receive selection. 0 means none this session, which
     * lets primeGuestReceiveState overwrite the selection and makes snapshots win without a
     * watermark.
     */
    private var lastHostAudioIncomingAtMs = 0L
    /**
     * Same as the audio timestamp, for the host video receive selection.
     */
    private var lastHostVideoIncomingAtMs = 0L
    /**
     * SID of the host video publication seen at the last guest rebuild. A different SID on a later
     * pass means the host republished its video.
     */
    private var lastHostVideoPublicationSid: String? = null
    /**
     * Local audio intent and when it was set. Snapshots generated before this time keep the local
     * value; null and 0 mean there is no intent yet, so the snapshot value is used.
     */
    private var lastLocalAudioAtMs = 0L
    private var lastLocalAudioOn: Boolean? = null
    /**
     * Local camera intent and its timestamp, resolved against snapshots the same way as the audio
     * intent.
     */
    private var lastLocalCameraAtMs = 0L
    private var lastLocalCameraOn: Boolean? = null
    private var lastLocalMicPublishLog: String? = null
    /**
     * Local pause and its timestamp. While a snapshot predates it, applyMediaState keeps
     * devicePaused, and a host's hostNetworkPaused, at this value.
     */
    private var lastLocalPauseAtMs = 0L
    private var lastLocalPaused: Boolean? = null
    /**
     * ISO-8601 instants of the last media connect and disconnect, sent with each health snapshot.
     */
    private var lastMediaConnectedAt: String? = null
    private var lastMediaDisconnectedAt: String? = null
    private var lastRenderHealthLog: String? = null
    /**
     * Last speaker mute value handed to the room, passed to shouldApplySpeakerMute. It is reset
     * after a room replacement and set to null on teardown.
     */
    private var lastSpeakerMuteApplied: Boolean? = null
    /**
     * ISO-8601 instant of the last successful reconnect, set by either the app reconnect loop or
     * an SDK Reconnected event.
     */
    private var lastSuccessfulReconnectAt: String? = null
    /**
     * This device's LiveKit identity from the token. It is used to skip our own participant in
     * remote maps and to recognise local events.
     */
    private var localIdentity: String? = null
    /**
     * Edge flag, so MEDIA_CONNECTED is reported once per connected stretch; markMediaDisconnected
     * clears it.
     */
    private var mediaSessionConnected = false
    /**
     * Member id of this device from the token. A guest compares it with the focused member when
     * deciding private-focus visibility.
     */
    private var memberId: String? = null
    /**
     * null until the first observation, so the first heartbeat check only stores the value and
     * reports no transition.
     */
    internal var networkAvailable: Boolean? = null
    /**
     * Packet-loss warning state, fed back into packetLossTransitionEvent on each health snapshot.
     */
    private var packetLossWarned = false
    /**
     * Last reconnect count from the quality tracker, kept for health snapshots that carry none.
     */
    private var recentReconnectCount = 0
    /**
     * Attempt number from the reconnect owner. A non-zero value makes join paint Reconnecting
     * instead of Connecting; a completed join resets it to 0.
     */
    private var reconnectAttempt = 0
    /**
     * Join generation. startSession, reconnectOnce and releaseCurrentRoomAndIdle move it forward;
     * delayed jobs capture it and quit once it has changed.
     */
    private var reconnectGeneration = 0L
    /**
     * Timer armed on an SDK Reconnecting event. It is cancelled whenever sdkReconnectInProgress
     * becomes false.
     */
    private var sdkResumeDeadlineJob: Job? = null
    /**
     * Backend reachability from the last heartbeat. It is null until the first result, so only
     * later changes are reported.
     */
    private var serverReachable: Boolean? = null
    /**
     * True between a started session and its teardown. Loops, watchdogs, retries and reconnect
     * attempts stop once it turns false.
     */
    internal var sessionActive = false
    private var sleepObserverJob: Job? = null
    private var speakingRefreshJob: Job? = null

    /** Live [Room] for the current session, or null between sessions. */
    internal var room: Room? = null

    /**
     * Main-immediate scope with a SupervisorJob, so one failing child does not cancel its
     * siblings. dispose cancels it together with every job launched on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val healthCollector = DeviceHealthCollector(appContext)
    /**
     * Reports device events to the backend on this scope.
     */
    internal val eventReporter = DeviceEventReporter(repository, scope)
    /**
     * Created per session by startNetworkMonitor and stopped on teardown.
     */
    private var networkMonitor: NetworkConnectivityMonitor? = null
    /**
     * Single source of UI state. Every path writes it with update; reset and revocation replace it
     * whole.
     */
    internal val _uiState = MutableStateFlow(MediaUiState())
    val uiState: StateFlow<MediaUiState> = _uiState.asStateFlow()
    /**
     * Shared snapshot holder. Its state is the last applied backend media state, and both the poll
     * loop and ingestMediaState publish through it.
     */
    private val mediaStatePoller = SharedMediaStatePoller(fetch = { repository.fetchMediaState() })
    val mediaSessionState: StateFlow<MediaSessionState?> = mediaStatePoller.state
    private val audioDiagnostics = AudioDiagnostics()

    /**
     * Role of the current session, set by startSession and join. Most policy branches treat
     * UNKNOWN as wanting nothing.
     */
    private var role: DeviceRole = DeviceRole.UNKNOWN
    /**
     * View mode and focused guest. A host sets them locally; a guest takes them from snapshots.
     */
    private var isGrid = true
    private var focusedMemberId: String? = null
    /** Host UI: guest member_id by LiveKit identity */
    private var guestMetaByIdentity: Map<String, Pair<String?, String?>> = emptyMap()
    /**
     * Tracks active speakers for the host's speaking indicator; cleared on teardown.
     */
    private val activeSpeakerTracker = ActiveSpeakerTracker()
    /** Mirrors an SDK reconnect into the UI state; ending it drops the resume deadline. */
    @Volatile
    internal var sdkReconnectInProgress: Boolean = false
        /**
         * Clearing the flag also cancels the resume deadline, so the deadline cannot fire after
         * the SDK has finished. The UI is only updated when the value actually differs.
         */
        private set(value) {
            field = value
            if (!value) {
                sdkResumeDeadlineJob?.cancel()
                sdkResumeDeadlineJob = null
            }
            if (_uiState.value.sdkResuming != value) {
                _uiState.update { it.copy(sdkResuming = value) }
            }
        }
    /**
     * Delayed audio convergence pass. A new schedule cancels the old one, and a healthy reconcile
     * may drop it early.
     */
    private var postGraceAudioJob: Job? = null
    /**
     * Whether remote audio may be heard, after local intent, host selection, pause, emergency and
     * sleep gating. It feeds audio subscriptions and the speaker mute.
     */
    private var incomingAudioAllowed = true
    /**
     * Whether remote video may be shown here. A guest's local pause turns it off, and snapshots
     * set it unless a newer local pause holds.
     */
    private var remoteVideoAllowed = true
    /**
     * Guest view of the host camera from the backend. A host keeps the initial true.
     */
    private var hostCameraEnabled = true
    /**
     * Latch for the last camera publish state, updated through latchAfter. A successful enable
     * while it is not true reports a publish event.
     */
    private var lastCameraPublishDesired: Boolean? = null
    /** Guest host-camera log throttle. */
    private var lastGuestHostCameraLog = ""
    /**
     * Host receive selections held on a guest. They start true and are passed through
     * GuestHostReceiveControl on teardown before the next session.
     */
    private var lastHostAudioIncomingEnabled: Boolean = true
    private var lastHostVideoIncomingEnabled: Boolean = true
    /** Receive holds for the host's video and audio. */
    private val hostVideoReceiveHold = ReceiveIntentHold()
    /**
     * Audio counterpart of hostVideoReceiveHold. It is tapped, posted, rolled back, resolved and
     * released through the matching audio calls.
     */
    private val hostAudioReceiveHold = ReceiveIntentHold()
    /**
     * True once an app reconnect loop or an SDK resume has begun. It gates the restored events and
     * is cleared after a success.
     */
    internal var wasReconnecting = false
    /**
     * Clock for intent timestamps and receive holds. It is a var, so other code in the module can
     * substitute it.
     */
    internal var currentTimeMs: () -> Long = { System.currentTimeMillis() }
    /**
     * Runs app-side reconnect attempts while the session is active and access is not revoked.
     */
    internal val reconnectOwner = ReconnectCoordinator(
        scope = scope,
        canRun = { sessionActive && !accessMonitor.isRevoked() },
        attempt = { _ -> runReconnectAttempt() },
        onEvent = ReconnectEventHandler(this),
    )
    /**
     * Per-generation watchdogs. onConnectingStale hands a stuck connect to the app reconnect loop
     * unless the SDK owns recovery; onHostVideoTick runs local republishing and video repair for
     * the current role.
     */
    private val sessionWatchdogs = SessionWatchdogOwner(
        scope = scope,
        canRun = { sessionActive && !accessMonitor.isRevoked() },
        currentGeneration = { reconnectGeneration },
        currentPhase = { _uiState.value.phase },
        onConnectingStale = { gen ->
            // While the SDK reports a reconnect attempt, the app defers to the SDK rather than
            // starting a competing {@link Room#connect}.
            if (SessionReconnectPolicy.shouldDeferAutomaticAppReconnect(sdkReconnectInProgress)) {
                Log.i(
                    "SysaLixConnection",
                    "process=$processId session=$gen phase=reconnecting reason=sdk_reconnect_owns_recovery",
                )
            } else {
                Log.i(
                    "SysaLixConnection",
                    "process=$processId session=$gen phase=connecting -> reconnecting reason=connecting_stale",
                )
                // scheduleReconnect still checks session activity and revocation before starting
                // the loop.
                scheduleReconnect()
            }
        },
        onHostVideoTick = { gen ->
            val current = room ?: return@SessionWatchdogOwner
            val now = System.currentTimeMillis()
            when (role) {
                // Host: first republish its own camera or mic if they dropped, then check each
                // guest tile for repair.
                DeviceRole.HOST -> {
                    recoverHostLocalPublications(current, now)
                    runHostVideoWatchdogPass(current, gen, now)
                }
                // Guest: recover the host tile. Other roles do nothing on a tick.
                DeviceRole.GUEST -> runGuestHostMediaRecovery(current, gen, now)
                else -> Unit
            }
        },
    )

    /**
     * Serializes room replacement and release. It is passed to LiveKitRoomReplacement and taken by
     * stopSession, releaseSessionOwner and revocation teardown.
     */
    private val roomLock = Mutex()
    /**
     * Lease registry. Each claim yields a token, and start or release calls carrying a token that
     * is no longer current are ignored.
     */
    private val sessionOwners = SessionOwnerRegistry()

    /**
     * Session loops. They are restarted on join, then cancelled and nulled on teardown.
     */
    private var heartbeatJob: Job? = null
    private var mediaPollJob: Job? = null
    /**
     * Member ids under an emergency. Host audio and video subscription policy and the host speaker
     * mute use them.
     */
    private var emergencyMemberIds: Set<String> = emptySet()

    /**
     * Serializes command lists from heartbeat responses and snapshots, so one batch is processed
     * at a time.
     */
    private val commandMutex = Mutex()
    private val commandLedger = DeviceCommandCompletionLedger()
    /**
     * Command pipeline. It acknowledges through the repository, runs executeCommand, completes the
     * command with its result, and works with the ledger passed in.
     */
    private val commandProcessor =
        DeviceCommandProcessor(
            ledger = commandLedger,
            ack = { repository.ackDeviceCommand(it) },
            complete = { id, success, err, msg -> repository.completeDeviceCommand(id, success, err, msg) },
            execute = { cmd -> executeCommand(cmd) },
            onLog = { msg -> Log.i("SysaLixCommand", msg) },
        )
    /**
     * Claims each answered call, so answered-call activation runs once per call id.
     */
    private val callAnswerSession = CallAnswerMediaSession()
    /**
     * This falls back to "unknown" when the application context is not a SysaLixApp, so log lines
     * always carry a process value.
     */
    private val processId: String = (appContext.applicationContext as? SysaLixApp)?.processId ?: "unknown"
    /**
     * Collects connection quality, reconnect counts and stream stats for events and health
     * snapshots.
     */
    private val mediaQuality = MediaQualityTracker()
    /** Set once a permission denial has been reported. */
    private val reportedCameraPermissionDenied = AtomicBoolean(false)
    /**
     * Microphone counterpart of the camera flag. Both reset to false once permission is granted
     * again, so a later denial is reported again.
     */
    private val reportedMicPermissionDenied = AtomicBoolean(false)

    // ── Persistent remote-video renderer pool ────────────────────

    private val rendererPool = RemoteVideoRendererPool()
    /**
     * Rate-limits unsubscribe/resubscribe cycles of video publications per SID. Each full pass
     * prunes it to the SIDs still present.
     */
    private val resubscribeGate = HostVideoResubscribeGate()
    /**
     * Audio counterpart of the video resubscribe gate, pruned by ensureWantedAudioSubscriptions.
     */
    private val audioResubscribeGate = HostAudioResubscribeGate()
    /**
     * Per-guest video recovery attempts on the host.
     */
    private val videoRecovery = HostVideoRecoveryTracker()
    /**
     * Recovery attempts for the host tile on a guest, keyed by host identity.
     */
    private val guestVideoRecovery = HostVideoRecoveryTracker()
    /**
     * Rate-limits republishing the host's own camera and microphone.
     */
    private val hostLocalRecovery = HostLocalPublicationRecovery()
    /**
     * Renderer health (binding, surface, first frame, frame age) for the host video shown on a
     * guest.
     */
    private val guestDirectVideoHealth = DirectVideoRendererHealthTracker()
    /**
     * Host only: directory entries by identity. Their camera, pause and sleep flags feed repair
     * classification.
     */
    private var guestRosterMediaByIdentity: Map<String, HostGuestDirectoryEntry> = emptyMap()
    /**
     * Timing marks for view-mode switches, exposed to the UI.
     */
    private val modeSwitchTiming = ModeSwitchTiming()
    /**
     * Last quality requested per publication SID, so setVideoQuality is only sent when the value
     * changes; cleared on teardown.
     */
    private val lastVideoQualityBySid = mutableMapOf<String, VideoQuality>()

    fun roomOrNull(): Room? = room

    fun rendererPool(): RemoteVideoRendererPool = rendererPool

    fun guestDirectVideoHealthTracker(): DirectVideoRendererHealthTracker = guestDirectVideoHealth

    fun modeSwitchTiming(): ModeSwitchTiming = modeSwitchTiming

    // ── Guest receive state (host → guest) ────────────────────────────────────

    /**
     * Seeds the guest receive state before the host's first selection arrives.
     * Values already applied from the host are kept.
     */
    fun primeGuestReceiveState(
        remoteVideoAllowed: Boolean,
        hostVideoIncomingEnabled: Boolean,
        incomingAudioAllowed: Boolean,
        hostAudioIncomingEnabled: Boolean = true,
    ) {
        this.remoteVideoAllowed = remoteVideoAllowed
        // A zero timestamp means no host selection has been applied this session, so the primed
        // value takes its place. Once the host has set it, priming leaves it alone.
        if (lastHostVideoIncomingAtMs == 0L) {
            lastHostVideoIncomingEnabled = hostVideoIncomingEnabled
        }
        // Incoming audio permission is primed only under the same condition, so a host-applied
        // audio selection is not overwritten by a local default.
        if (lastHostAudioIncomingAtMs == 0L) {
            this.incomingAudioAllowed = incomingAudioAllowed
            lastHostAudioIncomingEnabled = hostAudioIncomingEnabled
        }
        // The UI shows the primed value before any host selection and the applied one after.
        _uiState.update {
            it.copy(
                hostVideoIncomingEnabled = if (
                    lastHostVideoIncomingAtMs == 0L
                ) hostVideoIncomingEnabled else lastHostVideoIncomingEnabled,
            )
        }

        // Only a guest with a room applies the values at once; otherwise they wait for the next
        // reconcile.
        room?.let { current ->
            if (role == DeviceRole.GUEST) applyGuestReceiveNow(current, "prime_receive")
        }
    }

    /** The last host receive selection held on this guest. */
    fun heldGuestHostReceive(): GuestHostReceiveControl.Selection =
        GuestHostReceiveControl.Selection(
            videoIncoming = lastHostVideoIncomingEnabled,
            audioIncoming = lastHostAudioIncomingEnabled,
        )

    fun heldGuestHostVideoAtMs(): Long = lastHostVideoIncomingAtMs

    fun heldGuestHostAudioAtMs(): Long = lastHostAudioIncomingAtMs

    /**
     * The tap is recorded in the hold before the local apply. The returned value is the apply
     * time, or on a host the last guest-applied time.
     */
    fun beginGuestHostVideoReceiveTap(enabled: Boolean): Long {
        hostVideoReceiveHold.onTap(enabled, currentTimeMs())
        return applyGuestHostVideoReceive(enabled)
    }

    /**
     * Audio counterpart of the video tap.
     */
    fun beginGuestHostAudioReceiveTap(enabled: Boolean): Long {
        hostAudioReceiveHold.onTap(enabled, currentTimeMs())
        return applyGuestHostAudioReceive(enabled)
    }

    /**
     * Tells the hold that the backend post for this value succeeded.
     */
    fun guestHostVideoReceivePosted(enabled: Boolean) {
        hostVideoReceiveHold.onPostSucceeded(enabled)
    }

    fun guestHostAudioReceivePosted(enabled: Boolean) {
        hostAudioReceiveHold.onPostSucceeded(enabled)
    }

    /** Local rollback is accepted only when it targets the held request. */
    fun rollBackGuestHostVideoReceive(enabled: Boolean, previous: Boolean): Long? =
        hostVideoReceiveHold.onPostFailed(enabled).takeIf { it }
            ?.let { applyGuestHostVideoReceive(previous) }

    /**
     * The hold's onPostFailed decides. false yields null and leaves the current value in place;
     * true re-applies previous and returns its apply time.
     */
    fun rollBackGuestHostAudioReceive(enabled: Boolean, previous: Boolean): Long? =
        hostAudioReceiveHold.onPostFailed(enabled).takeIf { it }
            ?.let { applyGuestHostAudioReceive(previous) }

    /** Releases the video and audio receive holds. */
    fun releaseGuestHostReceiveHolds() {
        // After release, snapshots are no longer filtered by a held tap.
        hostVideoReceiveHold.release()
        hostAudioReceiveHold.release()
    }

    /**
     * Lets the hold choose between the snapshot value and a held tap. applyMediaState calls these
     * before storing the selection.
     */
    fun resolveGuestHostVideoReceive(snapshotValue: Boolean): Boolean =
        hostVideoReceiveHold.resolve(snapshotValue, currentTimeMs())

    fun resolveGuestHostAudioReceive(snapshotValue: Boolean): Boolean =
        hostAudioReceiveHold.resolve(snapshotValue, currentTimeMs())

    /**
     * Applies the host video receive selection on a guest and returns when it
     * was applied. On the host it only returns the last applied time.
     */
    fun applyGuestHostVideoReceive(enabled: Boolean): Long {
        // A host does not apply receive selections; it only reports the last guest-applied time.
        if (role == DeviceRole.HOST) return lastHostVideoIncomingAtMs

        // Stores the selection with its time, so snapshots generated earlier keep it.
        val atMs = currentTimeMs()
        lastHostVideoIncomingEnabled = enabled
        lastHostVideoIncomingAtMs = atMs
        _uiState.update { it.copy(hostVideoIncomingEnabled = enabled) }
        // Re-evaluates subscriptions, makes sure the host video is subscribed, and rebuilds tiles.
        // Turning video on also schedules the two delayed passes, which pick up a track that
        // attaches after this call.
        room?.let { current ->
            applySubscriptionPolicy(current)
            ensureGuestHostVideoSubscription(current)
            rebuildTracks(current)
            if (enabled) scheduleDeferredTrackRebuild()
        }
        return atMs
    }

    /**
     * Guest only: applies the host audio selection and recomputes incomingAudioAllowed from the
     * remembered local intent, pause, emergency and sleep state.
     */
    fun applyGuestHostAudioReceive(enabled: Boolean): Long {
        if (role == DeviceRole.HOST) return lastHostAudioIncomingAtMs

        val atMs = currentTimeMs()
        lastHostAudioIncomingEnabled = enabled
        lastHostAudioIncomingAtMs = atMs
        // Local audio counts as on until a local audio state has been recorded.
        val policyAllowsAudio = LocalIncomingAudioIntent.allowed(
            roleIsGuest = role == DeviceRole.GUEST,
            audioOn = lastLocalAudioOn ?: true,
            devicePaused = devicePaused,
            hostAudioIncomingEnabled = enabled,
            hostNetworkPaused = hostNetworkPaused,
            hostEmergencyAudioOverride = hostEmergencyAudioOverride,
        )
        // Without a sleep coordinator the policy result applies as is.
        val sleepGate = sleepMode?.incomingAudioAllowed(policyAllowsAudio) ?: policyAllowsAudio
        // The stored result gates both the host audio subscription and the speaker mute below.
        incomingAudioAllowed = sleepGate

        // Without a room only the stored values change.
        room?.let { current ->
            applySubscriptionPolicy(current)
            ensureWantedAudioSubscriptions(current)
            applyIncomingSpeakerMute("guest_host_audio_receive")
            // Turning audio on also schedules a post-grace pass that retries the subscriptions
            // after the delay.
            if (enabled) schedulePostGraceAudioConvergence("guest_host_audio_on")
        }
        return atMs
    }

    /**
     * Full guest re-apply used when priming: subscriptions, host video, audio, speaker mute, and
     * finally the tiles, which read the subscription results.
     */
    private fun applyGuestReceiveNow(current: Room, reason: String) {
        applySubscriptionPolicy(current)
        ensureGuestHostVideoSubscription(current)
        ensureWantedAudioSubscriptions(current)
        applyIncomingSpeakerMute(reason)
        rebuildTracks(current)
    }

    // ── Answered-call audio (one-shot) ─────────────────────────────────────

    /**
     * Turns on camera and microphone for an answered call and applies the call
     * volume, once per call. Returns the resulting voice-call volume.
     */
    suspend fun activateAnsweredCallMedia(callId: String? = null): Int {
        // Blank or missing call ids show as ? in the logs.
        val displayId = callId?.trim()?.takeIf { it.isNotEmpty() } ?: "?"
        val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // A refused claim means this call's media was already activated. Media is left as is and
        // the current voice-call volume is returned.
        if (!callAnswerSession.claim(callId)) {
            val volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
            Log.i(
                "SysaLixCall",
                "call=$displayId action=activate_answered_media ignored=already_activated volume=$volume role=$role",
            )
            return volume
        }

        // The camera and audio changes run on Main, since command processing can reach here from
        // the IO heartbeat loop. Audio is turned on with paused = false.
        withContext(Dispatchers.Main) {
            setLocalCameraEnabled(true)
            applyLocalAudioIntent(true, false)
        }

        // Maximum voice-call volume, used only in the log line.
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
        // applyVolume sets the call volume for the claimed call and returns the value handed back
        // to the caller.
        val volume = callAnswerSession.applyVolume(audioManager)
        Log.i(
            "SysaLixCall",
            "call=$displayId action=activate_answered_media volume=$volume/$maxVolume role=$role",
        )
        return volume
    }

    // ── Subscription policy (host side) ────────────────────────────────────

    /**
     * Host only: switches between grid and focused view and re-points the
     * wanted video tracks.
     */
    fun applyHostViewMode(isGridMode: Boolean, focusedMemberId: String?) {
        // A guest ignores view-mode changes; its view comes from snapshots.
        if (role != DeviceRole.HOST) return
        this.isGrid = isGridMode
        this.focusedMemberId = focusedMemberId
        _uiState.update {
            it.copy(
                isGrid = isGridMode,
                focusedMemberId = focusedMemberId,
            )
        }
        // Marks the start of a view switch so modeSwitchTiming can measure it.
        modeSwitchTiming.markQualityRequested()
        // Re-points subscriptions and qualities now; the delayed passes then catch tracks that
        // attach later.
        room?.let { reattachWantedVideo(it) }
        scheduleDeferredTrackRebuild()
    }

    // ── Host signaling → media ────────────────────────────────────────────

    /**
     * Host only: stores the guest directory and, when the policy asks for it,
     * re-applies audio policy and video subscriptions.
     */
    fun updateGuestDirectory(guests: List<HostGuestDirectoryEntry>) {
        // A guest keeps no guest directory.
        if (role != DeviceRole.HOST) return
        // Entries without an identity cannot be matched to participants and are dropped.
        val directoryGuests = guests.filter { it.identity.isNotBlank() }
        val memberMap = directoryGuests.associate { it.identity to (it.memberId to it.displayName) }
        // Only identity, member id and display name take part in change detection. A change in
        // other entry fields still updates guestRosterMediaByIdentity but triggers no re-apply.
        val directoryChanged = memberMap != guestMetaByIdentity
        guestMetaByIdentity = memberMap
        guestRosterMediaByIdentity = directoryGuests.associateBy { it.identity }
        // The role flag is passed as true (a guest returned above), so the directory-changed flag
        // alone decides.
        if (!HostSessionBootstrapPolicy.shouldReapplyAfterDirectoryChange(
                roleIsHost = true,
                directoryChanged = directoryChanged,
            )
        ) return
        // Re-application runs on the scope, and room is read when the coroutine runs. The delayed
        // rebuild is scheduled even with no room and then checks again itself.
        scope.launch {
            room?.let { current ->
                reconcileAudioPolicy("guest_directory")
                ensureHostVideoSubscriptions(current)
                rebuildTracks(current)
            }
            scheduleDeferredTrackRebuild()
        }
    }

    // ── Renderer lifecycle (caller-owned) ──────────────────────────────────

    fun attachRenderer(renderer: TextureViewRenderer) {
        // Does nothing before a room exists.
        room?.initVideoRenderer(renderer)
    }


    /**
     * Re-checks permissions after a possible change. It reports any new denial and re-applies
     * publish flags from the current UI state, skipping inactive or revoked sessions.
     */
    fun onPermissionsPossiblyChanged() {
        if (!sessionActive || accessMonitor.isRevoked()) {
            return
        }
        reportPermissionEventsIfNeeded()
        scope.launch {
            val ui = _uiState.value
            // A diagnostics forced-off keeps the microphone off, whatever the UI allows.
            val audioOut = if (audioDiagnostics.state.value.localMicForcedOff) false else ui.canPublishAudio
            applyPublishFlags(ui.canPublishVideo, audioOut)
        }
    }

    /**
     * Each claim returns a new lease and makes earlier leases stale for startSession and
     * releaseSessionOwner.
     */
    fun claimSessionOwner(): Long = sessionOwners.claim()

    /**
     * Releases only when the lease is still current. The teardown runs later under roomLock and
     * compares the token again, so a newer claim made in between keeps its room.
     */
    fun releaseSessionOwner(lease: Long) {
        if (!sessionOwners.invalidateIfCurrent(lease)) {
            Log.i("SysaLixConnection", "session release ignored lease=$lease owner kept")
            return
        }
        // Token after invalidation, captured before the coroutine runs.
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

    /**
     * Starts or reuses a session for the lease. The replace check returns false, keeping the room
     * as is, for a stale lease, revoked access, or a same-role session that is already connected
     * and ready. Otherwise releasePrevious tears down any open room, resetting UI but not stopping
     * the service, and connect bumps the generation, starts the loops and joins.
     */
    suspend fun startSession(expectedRole: DeviceRole, ownerLease: Long) {
        LiveKitRoomReplacement.replaceIf(
            lock = roomLock,
            replace = {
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
            roomOpen = { room != null },
            releasePrevious = { releaseCurrentRoomAndIdle(stopService = false, resetUi = true) },
            connect = {
                if (!sessionOwners.stillOwns(ownerLease)) {
                    // The lease can go stale between the check and this block; in that case
                    // nothing is started.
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
                    code = "MEDIA_CONNECTING",
                    summary = "Joining media session",
                    category = "media",
                    metadata = mapOf("process" to processId, "session" to generation.toString())
                )
                try {
                    // join checks the generation after every suspension and returns quietly once
                    // it has been superseded.
                    join(expectedRole, generation)
                } catch (e: CancellationException) {
                    // Cancellation is passed on and not recorded as a connection failure.
                    throw e
                } catch (e: Exception) {
                    // A failure from a join that a newer generation has replaced is dropped. Only
                    // the current generation's failure updates the UI and schedules a reconnect.
                    if (!HostSessionBootstrapPolicy.staleJoinMustAbort(
                            joinGeneration = generation,
                            currentGeneration = reconnectGeneration
                        )
                    ) {
                        handleJoinFailure(e)
                    }
                } finally {
                    // If the lease was released while joining, the room just joined is torn down,
                    // so a released owner does not keep media running.
                    if (!sessionOwners.stillOwns(ownerLease)) {
                        disconnectAndReleaseRoom()
                    }
                }
            }
        )
    }

    /**
     * Fetches a token, connects the room and applies publish flags for one generation. It returns
     * early at each check once a newer generation exists.
     */
    private suspend fun join(expectedRole: DeviceRole, generation: Long) {
        if (HostSessionBootstrapPolicy.staleJoinMustAbort(generation, reconnectGeneration)) {
            return
        }
        // Arms the connecting watchdog for this generation; connectRoom cancels it once connected.
        sessionWatchdogs.armConnecting(generation)
        role = expectedRole
        // A join counts as a reconnect when the reconnect loop ran, an attempt number is set, or
        // the UI already shows Reconnecting or Disconnected. That choice picks the phase, the
        // message and connectionReason.
        val reconnecting = wasReconnecting || reconnectAttempt > 0 ||
            _uiState.value.phase == ConnectionPhase.Reconnecting ||
            _uiState.value.phase == ConnectionPhase.Disconnected
        _uiState.update {
            it.copy(
                phase = if (reconnecting) ConnectionPhase.Reconnecting else ConnectionPhase.Connecting,
                errorMessage = if (reconnecting) {
                    "Connection temporarily unavailable. Trying again automatically."
                } else {
                    null
                },
                lastPhaseChangeAtMs = System.currentTimeMillis(),
                connectionReason = if (reconnecting) "livekit_connecting" else "backend_connecting"
            )
        }
        Log.i("SysaLixMedia", "join stage=token_fetch role=$expectedRole session=$generation")
        // Suspends on the network and the generation can move meanwhile, hence the check right
        // after.
        val info = repository.fetchMediaToken()
        if (HostSessionBootstrapPolicy.staleJoinMustAbort(generation, reconnectGeneration)) {
            return
        }
        Log.i("SysaLixMedia", "join stage=token_ok room=${info.room} identity=${info.identity} host=${info.hostIdentity}")
        // Metadata is stored before connecting, so identities and view mode are known when the
        // first subscription pass runs.
        applyJoinMetadata(info)
        _uiState.update {
            it.copy(
                connectionReason = "livekit_connecting"
            )
        }
        // connectRoom can return without connecting when superseded; the check after it covers
        // that case.
        connectRoom(info, generation)
        if (HostSessionBootstrapPolicy.staleJoinMustAbort(generation, reconnectGeneration)) {
            return
        }
        Log.i("SysaLixMedia", "join stage=room_connected room=${info.room} session=$generation")
        // Publishing needs both the backend permission and the participant's own enable flag. For
        // example, canPublishVideo true with cameraEnabled false publishes no camera.
        val publishVideo = info.canPublishVideo && info.cameraEnabled
        val publishAudio = info.canPublishAudio && info.microphoneEnabled
        applyPublishFlags(camera = publishVideo, microphone = publishAudio)
        // Audio subscriptions are reconciled now and again after the post-grace delay, for remote
        // audio tracks that are not yet attached.
        reconcileAudioPolicy("after_connect_local_publish")
        schedulePostGraceAudioConvergence("after_connect_local_publish")
        // Restarts the heartbeat for this join. Polling is started only when no poll job is
        // running.
        startHeartbeatLoop()
        if (mediaPollJob?.isActive != true) {
            startMediaStatePolling()
        }
        // A completed join resets the attempt counter and re-arms the watchdogs, which also clears
        // the recovery trackers for the role.
        reconnectAttempt = 0
        armSessionWatchdogs(generation)
    }


    /**
     * Classifies a failed join. Cancellation is ignored; a terminal access failure tears down as
     * revoked; anything else shows Reconnecting or Error and hands over to the reconnect loop.
     */
    private fun handleJoinFailure(error: Exception) {
        // The imported CancellationException is the JVM type that coroutine cancellation also
        // throws.
        if (error is CancellationException) {
            Log.i("SysaLixConnection", "join cancelled — not treating as connection failure")
            return
        }
        // recordFailure returns true when the failure ends access; then no retry is scheduled.
        val terminal = accessMonitor.recordFailure(error)
        if (terminal) {
            teardownForRevocation()
            return
        }
        // preferReconnecting chooses the soft Reconnecting message over an Error phase with a
        // user-facing message.
        if (ReconnectMessaging.preferReconnecting(error)) {
            _uiState.update { state ->
                state.copy(
                    phase = ConnectionPhase.Reconnecting,
                    errorMessage = "Connection temporarily unavailable. Trying again automatically."
                )
            }
        } else {
            _uiState.update { state ->
                state.copy(
                    phase = ConnectionPhase.Error,
                    errorMessage = ReconnectMessaging.userFacingMessage(error)
                )
            }
        }
        // Every non-terminal failure reaches scheduleReconnect, which can still decline.
        scheduleReconnect()
    }

    /**
     * Requests an immediate reconnect if the retry policy honours this trigger. It returns false
     * when refused and true when a request was launched.
     */
    fun retryNow(
        trigger: SessionReconnectPolicy.RetryTrigger = SessionReconnectPolicy.RetryTrigger.USER
    ): Boolean {
        if (!retryAllowed(trigger)) {
            Log.i(
                "SysaLixConnection",
                "retry ignored trigger=$trigger sdkReconnect=$sdkReconnectInProgress " +
                    "phase=${_uiState.value.phase} roomReady=${_uiState.value.roomReady}"
            )
            return false
        }
        // The check is repeated inside the coroutine, because state can change before it runs;
        // true above only means the request was accepted.
        scope.launch {
            if (!retryAllowed(trigger)) return@launch
            reconnectOwner.requestImmediate()
        }
        return true
    }

    /**
     * Policy inputs for honouring a user, operator or other retry trigger.
     */
    private fun retryAllowed(trigger: SessionReconnectPolicy.RetryTrigger): Boolean =
        SessionReconnectPolicy.shouldHonorRetry(
            trigger = trigger,
            sessionActive = sessionActive,
            accessRevoked = accessMonitor.isRevoked(),
            sdkReconnectInProgress = sdkReconnectInProgress,
            phase = _uiState.value.phase,
            roomReady = _uiState.value.roomReady
        )

    // If the SDK's own resume has not finished in time, hand the session to the app reconnect loop.
    private fun armSdkResumeDeadline(armedRoom: Room) {
        // Re-arming replaces an earlier deadline, so only the latest SDK Reconnecting event is
        // timed.
        sdkResumeDeadlineJob?.cancel()
        // Captured so a deadline from an older generation does nothing.
        val armedGeneration = reconnectGeneration
        sdkResumeDeadlineJob = scope.launch {
            delay(SessionReconnectPolicy.SDK_RESUME_DEADLINE_MS)
            // The handoff is skipped unless sdkResumeDeadlineExpired agrees, given whether the SDK
            // is still reconnecting, whether the session is live and unrevoked, and whether the
            // same generation and room are current.
            if (!SessionReconnectPolicy.sdkResumeDeadlineExpired(
                    sdkReconnectInProgress = sdkReconnectInProgress,
                    sessionActive = sessionActive,
                    accessRevoked = accessMonitor.isRevoked(),
                    armedGeneration = armedGeneration,
                    currentGeneration = reconnectGeneration,
                    armedRoomStillCurrent = room === armedRoom
                )
            ) {
                return@launch
            }
            Log.i(
                "SysaLixConnection",
                "process=$processId session=$armedGeneration sdk resume deadline 50000ms — handing to reconnect owner"
            )
            eventReporter.report(
                "MEDIA_SDK_RESUME_TIMEOUT",
                "LiveKit resume did not finish; rejoining",
                category = "media",
                severity = "WARNING"
            )
            // The job reference is cleared first, because the sdkReconnectInProgress setter
            // cancels sdkResumeDeadlineJob, which here is this running job.
            sdkResumeDeadlineJob = null
            sdkReconnectInProgress = false
            // scheduleReconnect now sees no SDK reconnect and can start the app loop.
            scheduleReconnect()
        }
    }

    /**
     * Starts the app reconnect loop unless the session is inactive, access is revoked, or the SDK
     * is resuming on its own.
     */
    internal fun scheduleReconnect() {
        if (!sessionActive || accessMonitor.isRevoked()) return
        if (SessionReconnectPolicy.shouldDeferAutomaticAppReconnect(sdkReconnectInProgress)) {
            Log.i("SysaLixConnection", "app reconnect deferred — sdk reconnect in progress")
            return
        }
        reconnectOwner.ensureLoop()
    }

    /**
     * Schedules the next bounded retry after a duplicate-identity disconnect. For example, with 0
     * attempts used this is attempt 1, and its delay comes from duplicateIdentityRetryDelayMs(1).
     */
    private fun scheduleBoundedDuplicateRetry() {
        val attempt = duplicateIdentityAttempts + 1
        if (!SessionReconnectPolicy.shouldScheduleBoundedDuplicateRetry(
                disconnectClass = SessionReconnectPolicy.DisconnectClass.DUPLICATE_IDENTITY,
                sessionActive = sessionActive,
                accessRevoked = accessMonitor.isRevoked(),
                eventIsCurrentRoom = true,
                intentionalClose = false,
                attemptsAlreadyUsed = duplicateIdentityAttempts
            )
        ) {
            return
        }
        // The counter moves only after the policy has agreed.
        duplicateIdentityAttempts = attempt
        val delayMs = SessionReconnectPolicy.duplicateIdentityRetryDelayMs(attempt)
        // Only one duplicate retry is pending at a time.
        duplicateRetryJob?.cancel()
        duplicateRetryJob = scope.launch {
            // Calls the package-level function of the same name. The full name keeps the call from
            // resolving to this member.
            com.sysalix.app.media.livekit.scheduleBoundedDuplicateRetry(delayMs, this@LiveKitSessionController, attempt)
        }
    }

    /**
     * Runs one reconnect for the role and generation current at call time. reconnectOnce returning
     * false, meaning the session moved on, surfaces as a CancellationException instead of a normal
     * return.
     */
    private suspend fun runReconnectAttempt() {
        val gen = reconnectGeneration
        val r = role
        val alive = reconnectOnce(r, gen)
        if (!alive) throw CancellationException("reconnect superseded")
    }

    /**
     * Mirrors reconnect owner events into UI state, device events and logs. A failed attempt that
     * ends access tears the session down.
     */
    internal fun handleReconnectEvent(event: ReconnectCoordinatorEvent) {
        when (event) {
            ReconnectCoordinatorEvent.LoopStarted -> {
                // Marks the reconnect, so a later success reports the restored events.
                wasReconnecting = true
                eventReporter.report(
                    "MEDIA_RECONNECT_STARTED",
                    "Media reconnect started",
                    category = "media",
                    metadata = mapOf("generation" to reconnectGeneration.toString())
                )
                Log.i("SysaLixConnection", "reconnect loop started generation=$reconnectGeneration")
            }
            is ReconnectCoordinatorEvent.ImmediateRetryRequested -> {
                Log.i("SysaLixConnection", "immediate retry requested inFlight=${event.attemptInFlight}")
            }
            is ReconnectCoordinatorEvent.Sleeping -> {
                // Backoff: the UI shows the attempt number and the delay before the next try.
                reconnectAttempt = event.attempt
                paintReconnecting(event.delayMs)
                Log.i(
                    "SysaLixConnection",
                    "reconnect sleeping/backoff attempt=${event.attempt} delayMs=${event.delayMs}"
                )
            }
            ReconnectCoordinatorEvent.BackoffWoken -> {
                Log.i("SysaLixConnection", "reconnect backoff woken")
            }
            is ReconnectCoordinatorEvent.AttemptStarted -> {
                reconnectAttempt = event.attempt
                // Counts the reconnect in the quality tracker and mirrors its recent total for
                // health snapshots.
                mediaQuality.noteReconnect()
                recentReconnectCount = mediaQuality.recentReconnectCount()
                // An attempt in progress shows no countdown.
                paintReconnecting(0L)
                eventReporter.report(
                    "MEDIA_RECONNECT_ATTEMPT",
                    "Media reconnect attempt $reconnectAttempt",
                    category = "media",
                    metadata = mapOf("attempt" to reconnectAttempt.toString())
                )
                Log.i(
                    "SysaLixConnection",
                    "reconnect attempt started attempt=${event.attempt} immediate=${event.immediate}"
                )
            }
            is ReconnectCoordinatorEvent.AttemptFailed -> {
                Log.i(
                    "SysaLixConnection",
                    "reconnect attempt failed attempt=${event.attempt} error=${event.error.message}"
                )
                // A terminal access failure ends the session instead of letting the loop retry.
                if (accessMonitor.recordFailure(event.error)) {
                    eventReporter.report(
                        "MEDIA_RECONNECT_FAILED",
                        "Media reconnect failed — access withdrawn",
                        category = "media",
                        severity = "ERROR"
                    )
                    teardownForRevocation()
                    return
                }
                // Keeps the countdown already on screen.
                if (ReconnectMessaging.preferReconnecting(event.error)) {
                    paintReconnecting(_uiState.value.nextRetryInMs)
                } else {
                    _uiState.update { state ->
                        state.copy(
                            phase = ConnectionPhase.Error,
                            errorMessage = ReconnectMessaging.userFacingMessage(event.error)
                        )
                    }
                }
            }
            is ReconnectCoordinatorEvent.AttemptSucceeded -> {
                lastSuccessfulReconnectAt = Instant.now().toString()
                // The restored events are only reported after a loop that started; the flag is
                // then cleared for the next loop.
                if (wasReconnecting) {
                    eventReporter.report("MEDIA_RECONNECT_SUCCEEDED", "Media session restored", category = "media")
                    eventReporter.report("MEDIA_RECONNECTED", "Media session restored", category = "media")
                }
                wasReconnecting = false
                Log.i("SysaLixConnection", "reconnect attempt succeeded attempt=${event.attempt}")
            }
            ReconnectCoordinatorEvent.OwnerStopped -> {
                Log.i("SysaLixConnection", "reconnect owner stopped")
            }
        }
    }

    /**
     * Shows the Reconnecting phase with the attempt and countdown, and marks the room not ready.
     */
    private fun paintReconnecting(nextRetryInMs: Long) {
        _uiState.update { state ->
            state.copy(
                phase = ConnectionPhase.Reconnecting,
                errorMessage = "Connection temporarily unavailable. Trying again automatically.",
                roomReady = false,
                reconnectAttempt = reconnectAttempt,
                nextRetryInMs = nextRetryInMs,
                // Keep the time the connecting phase first started, if already set.
                connectingStartedAtEpochMs = if (state.connectingStartedAtEpochMs > 0) {
                    state.connectingStartedAtEpochMs
                } else {
                    System.currentTimeMillis()
                },
                connectionReason = "livekit_connecting"
            )
        }
    }


    // Replaces the room only while the session is still live for this generation.
    private suspend fun reconnectOnce(expectedRole: DeviceRole, generation: Long): Boolean {
        // Passes the check, room-open, release and connect steps positionally, in the same order
        // as the named arguments in startSession. The check requires the generation the attempt
        // started with, so a later start or teardown wins.
        val joined = LiveKitRoomReplacement.replaceIf(
            roomLock,
            { sessionActive && !accessMonitor.isRevoked() && reconnectGeneration == generation },
            { room != null },
            {
                // Before the release, the SDK flag is cleared and the generation moves on, so
                // timers and late events from the old room see a stale generation.
                sdkReconnectInProgress = false
                reconnectGeneration = generation + 1
                disconnectAndReleaseRoom()
            },
            {
                // Joins under the generation set just above.
                join(expectedRole, reconnectGeneration)
                true
            },
        )
        // Any result other than true, such as a refused check, reports that the session moved on.
        return joined == true
    }

    /**
     * Ends a session whose access was revoked and shows the Revoked phase with the access message.
     */
    private fun teardownForRevocation() {
        // Invalidating the lease turns pending starts and releases from the old owner into no-ops.
        sessionOwners.invalidateCurrent()
        sessionActive = false
        sdkReconnectInProgress = false
        // Stops the loop at once; the room itself is released later under the lock.
        reconnectOwner.stop()
        scope.launch {
            roomLock.withLock {
                // The UI is not reset here, because it is replaced with the Revoked state right
                // after, inside the same lock.
                releaseCurrentRoomAndIdle(stopService = true, resetUi = false)
                _uiState.value = MediaUiState(
                    phase = ConnectionPhase.Revoked,
                    errorMessage = AccessState.message(accessMonitor.verdict.value, accessMonitor.serverMessage.value),
                )
            }
        }
    }

    /**
     * Stops the current session. The teardown runs under roomLock and is skipped if a new lease
     * was claimed before it ran.
     */
    fun stopSession() {
        sessionOwners.invalidateCurrent()
        val generation = sessionOwners.current()
        scope.launch {
            roomLock.withLock {
                // A newer claim means a new session owns the controller now.
                if (sessionOwners.current() != generation) return@withLock
                releaseCurrentRoomAndIdle(stopService = true, resetUi = true)
            }
        }
    }

    /**
     * Tears the session down in place. It stops loops and watchdogs, releases the room, and resets
     * the per-session trackers, holds and caches.
     */
    private suspend fun releaseCurrentRoomAndIdle(stopService: Boolean, resetUi: Boolean) {
        sessionActive = false
        sdkReconnectInProgress = false
        reconnectOwner.stop()
        // The generation moves first, so delayed jobs and joins still in flight see themselves as
        // stale.
        val generation = reconnectGeneration + 1
        reconnectGeneration = generation
        // The room is released before the network monitor and loops are stopped.
        disconnectAndReleaseRoom()
        stopNetworkMonitor()
        heartbeatJob?.cancel()
        sessionWatchdogs.stop()
        mediaPollJob?.cancel()
        sleepObserverJob?.cancel()
        heartbeatJob = null
        mediaPollJob = null
        sleepObserverJob = null
        // The emergency mic flag does not outlive the session.
        hostEmergencyMicOverride = false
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
        // GuestHostReceiveControl decides what each receive selection becomes when a session
        // stops. The timestamps go back to 0, so the next session can be primed.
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
        // Holds are released with the session, so nothing pending carries into the next one.
        hostAudioReceiveHold.release()
        hostVideoReceiveHold.release()
        // Drops every pooled renderer binding.
        rendererPool.clear()
        // Only full stops end the foreground service; replacing a room during startSession keeps
        // it.
        if (stopService) {
            SysaLixSessionService.stop(appContext)
        }
        // The UI reset is skipped when a new session started while this teardown was suspended.
        // staleTeardownMayResetUi compares the generation captured above with the current one.
        if (
            resetUi &&
            HostSessionBootstrapPolicy.staleTeardownMayResetUi(
                sessionStillStopped = !sessionActive,
                currentRoomPresent = room != null,
                teardownGeneration = generation,
                currentGeneration = reconnectGeneration,
            )
        ) {
            _uiState.value = MediaUiState()
        }
    }


    /**
     * Detaches and closes the current room and its event collector; with neither present it does
     * nothing.
     */
    private suspend fun disconnectAndReleaseRoom() {
        // The speaker-mute latch takes the value GuestHostReceiveControl prescribes for a replaced
        // room, since no mute has been applied to the next room yet.
        lastSpeakerMuteApplied = GuestHostReceiveControl.speakerMuteLatchAfterRoomReplacement()
        val previous = room
        // room is cleared first, so events from the old room fail the identity check in
        // handleRoomEvent.
        room = null
        val previousJob = eventsJob
        eventsJob = null
        if (previous == null && previousJob == null) return
        // Set across the disconnect so its events are ignored, and cleared in finally even if a
        // step throws.
        intentionalRoomClose = true
        previousJob?.cancel()
        try {
            // Each step is wrapped, so a failing disconnect still lets the room be released.
            runCatching { previous?.disconnect() }
            runCatching { previous?.release() }
        } finally {
            intentionalRoomClose = false
        }
    }

    /**
     * Closes a room that belongs to a superseded join while its events are ignored. It never
     * touches the room field.
     */
    private suspend fun closeSupersededRoom(superseded: Room) {
        intentionalRoomClose = true
        try {
            runCatching { superseded.disconnect() }
            runCatching { superseded.release() }
        } finally {
            intentionalRoomClose = false
        }
    }

    private fun startNetworkMonitor() {
        // Stops any monitor from an earlier session first, so only one is registered.
        stopNetworkMonitor()
        // Callbacks move onto the scope before touching controller state.
        networkMonitor = NetworkConnectivityMonitor(
            context = appContext,
            onNetworkRestored = { scope.launch { handleNetworkRestored() } },
            onNetworkLost = { scope.launch { handleNetworkLost() } },
        ).also { it.start() }
    }

    private fun stopNetworkMonitor() {
        networkMonitor?.stop()
        networkMonitor = null
    }

    /**
     * Host only: records the pause as a timestamped local intent so older snapshots cannot revert
     * it, then applies it asynchronously.
     */
    fun setHostNetworkPaused(paused: Boolean) {
        if (role != DeviceRole.HOST) return
        lastLocalPauseAtMs = currentTimeMs()
        lastLocalPaused = paused
        hostNetworkPaused = paused
        // On a host, the device pause and the network pause move together.
        devicePaused = paused
        scope.launch { applyHostNetworkPaused(paused) }
    }

    /**
     * Flips LiveKit camera publish. UI state is only updated when the SDK call succeeds.
     */
    suspend fun setLocalCameraEnabled(enabled: Boolean): Boolean {
        // Runs on IO. With no room or no local participant the block returns null, which still
        // counts as success; only a thrown error counts as failure.
        val result = withContext(Dispatchers.IO) {
            runCatching {
                val r = room ?: return@runCatching null
                r.localParticipant?.setCameraEnabled(enabled) ?: return@runCatching null
            }
        }
        val ok = result.isSuccess
        if (ok) {
            _uiState.update { it.copy(localCameraDesired = enabled) }
        } else {
            // The error text is cut to 120 characters for the event metadata.
            val detail = result.exceptionOrNull()?.message?.take(120).orEmpty()
            eventReporter.report(
                code = "LOCAL_CAMERA_PUBLISH_FAILED",
                summary = "Local camera publish failed",
                category = "media",
                severity = "WARN",
                metadata = mapOf("error" to detail),
            )
        }
        // A new enable is one where the latch was not already true. For example, with the latch at
        // null or false, a successful enable reports the event.
        val intentional = enabled && lastCameraPublishDesired != true
        if (intentional && ok) {
            val r = room
            // Tells a publication that already has a track apart from one that is still being
            // created.
            val published = r?.localParticipant?.trackPublications?.values?.any { pub ->
                pub.kind == Track.Kind.VIDEO && pub.track != null
            } == true
            eventReporter.report(
                code = if (published) "LOCAL_CAMERA_PUBLISHED" else "LOCAL_CAMERA_CREATED",
                summary = "Local camera publish attempted",
                category = "media",
                metadata = mapOf("published" to published.toString()),
            )
        }
        // latchAfter combines the previous latch, the requested value and the SDK outcome.
        lastCameraPublishDesired = MediaSideEffectHonesty.latchAfter(
            previous = lastCameraPublishDesired,
            desired = enabled,
            succeeded = ok,
        )
        return ok
    }

    /**
     * Changes whether this device shows remote video; a repeated value is ignored.
     */
    fun setRemoteVideoAllowed(allowed: Boolean) {
        if (remoteVideoAllowed == allowed) return
        remoteVideoAllowed = allowed
        // A host only logs the change; guest video subscriptions are not touched here.
        if (role == DeviceRole.HOST) {
            logHostCameraInbound(if (allowed) "camera_flag_on" else "camera_flag_off")
            return
        }
        // A guest without a room only stores the flag, for the next pass.
        val current = room ?: return
        reattachWantedVideo(current)
        // Turning video off also detaches all pooled renderers and clears their frames. Turning it
        // on schedules the delayed rebuild for tracks that arrive later.
        if (!allowed) {
            rendererPool.detachAllTracksAndClearFrames()
        } else {
            scheduleDeferredTrackRebuild()
        }
    }

    /**
     * Host camera back on: re-applies audio policy and rebuilds tiles, logging guest video state
     * before and after.
     */
    fun restoreHostInboundGuestVideo() {
        if (role != DeviceRole.HOST) return
        logHostCameraInbound("camera_on")
        reapplyRemoteSubscriptionPolicy("host_camera_on")
        Log.i(
            "SysaLixMedia",
            "hostCameraOn video_reattach=false audio_policy=reapplied",
        )
        logHostCameraInbound("camera_on_recovered")
    }

    /**
     * Also treats a remote participant carrying our own identity as local, such as a second
     * connection made with the same identity.
     */
    private fun isLocalParticipantEvent(participant: Participant): Boolean {
        if (participant is LocalParticipant) return true
        val pid = participant.identity?.value
        // With no known local identity, no remote participant matches.
        return !localIdentity.isNullOrBlank() && pid == localIdentity
    }

    /**
     * Host only: a change to its own tracks re-applies remote subscription policy.
     */
    private fun onHostLocalMediaEvent(reason: String) {
        if (role != DeviceRole.HOST) return
        reapplyRemoteSubscriptionPolicy("local_media_$reason")
    }

    /**
     * Re-applies audio subscriptions and speaker mute, then rebuilds tiles; without a room it does
     * nothing.
     */
    fun reapplyRemoteSubscriptionPolicy(reason: String) {
        reconcileAudioPolicy(reason)
        room?.let { rebuildTracks(it) }
    }

    /**
     * Guest only: ends the emergency audio override, tells sleep mode the emergency is over,
     * recomputes incoming audio from the caller's non-emergency value, then reconciles.
     */
    fun expireGuestEmergencyIncoming(incomingWithoutEmergency: Boolean) {
        if (role != DeviceRole.GUEST) return
        hostEmergencyAudioOverride = false
        sleepMode?.setEmergencyActive(false)
        // Sleep mode can still veto the value; without sleep mode the caller's value applies as
        // is.
        incomingAudioAllowed = sleepMode?.incomingAudioAllowed(incomingWithoutEmergency)
            ?: incomingWithoutEmergency
        scope.launch { reconcileAudioPolicy("guest_emergency_lease_expired") }
    }

    /**
     * Brings audio in line with current policy: subscriptions, wanted audio tracks, speaker mute
     * and health logs. It then drops the post-grace pass if no subscribed audio publication lacks
     * a track.
     */
    fun reconcileAudioPolicy(reason: String) {
        val current = room ?: return
        Log.i("SysaLixMedia", "reconcileAudioPolicy reason=$reason")
        applySubscriptionPolicy(current)
        ensureWantedAudioSubscriptions(current)
        applyIncomingSpeakerMute(reason)
        logHostAudioHealthIfNeeded(current, reason)
        logGuestAudioHealthIfNeeded(current, reason)
        maybeCancelPostGraceAudioIfHealthy(current)
    }


    /**
     * Applies the user's audio toggle. It records the intent with a timestamp, recomputes incoming
     * audio, sets the microphone, records whether the SDK took it, and reconciles audio. The pause
     * flag is recorded as a local pause intent with the same time.
     */
    suspend fun applyLocalAudioIntent(
        audioOn: Boolean,
        paused: Boolean,
    ) {
        lastLocalAudioOn = audioOn
        lastLocalAudioAtMs = currentTimeMs()
        lastLocalPaused = paused
        lastLocalPauseAtMs = lastLocalAudioAtMs
        // The microphone sends only when audio is on and the device is not paused.
        val sendEffective = audioOn && !paused
        // Incoming audio follows the same local intent plus the host selection, pause and
        // emergency state, and then the sleep gate.
        incomingAudioAllowed = LocalIncomingAudioIntent.allowed(
            role == DeviceRole.GUEST,
            audioOn,
            paused,
            lastHostAudioIncomingEnabled,
            hostNetworkPaused,
            hostEmergencyAudioOverride,
        ).let { allowed ->
            sleepMode?.incomingAudioAllowed(allowed) ?: allowed
        }
        val micAccepted = setLocalMicrophoneEnabled(sendEffective)
        // accepted decides the UI flag from its previous value, the requested value and whether
        // the SDK accepted it.
        _uiState.update {
            it.copy(
                canPublishAudio = MediaSideEffectHonesty.accepted(
                    it.canPublishAudio,
                    sendEffective,
                    micAccepted,
                ),
            )
        }
        reconcileAudioPolicy("local_audio_intent")
    }

    /**
     * Applies the camera toggle. The intent is recorded as given, but a paused device publishes no
     * camera.
     */
    suspend fun applyLocalCameraIntent(enabled: Boolean) {
        lastLocalCameraOn = enabled
        lastLocalCameraAtMs = currentTimeMs()
        // For example, enabled true while paused records the intent as true and publishes nothing.
        val effective = enabled && !devicePaused
        val cameraAccepted = setLocalCameraEnabled(effective)
        _uiState.update {
            it.copy(
                canPublishVideo = MediaSideEffectHonesty.accepted(
                    it.canPublishVideo,
                    effective,
                    cameraAccepted,
                ),
            )
        }
    }

    /**
     * Guest only: a pause is a timestamped local intent. It hides remote video at once, then
     * applies the audio and camera intents in that order.
     */
    fun applyLocalGuestPause(paused: Boolean, audioOn: Boolean, cameraOn: Boolean) {
        if (role != DeviceRole.GUEST) return
        lastLocalPauseAtMs = currentTimeMs()
        lastLocalPaused = paused
        devicePaused = paused
        setRemoteVideoAllowed(!paused)
        scope.launch {
            applyLocalAudioIntent(audioOn, paused)
            // While paused, the camera intent itself is recorded as off.
            applyLocalCameraIntent(cameraOn && !paused)
        }
    }

    /**
     * Only stores the value; nothing is re-applied until the next reconcile or snapshot.
     */
    fun noteHostAudioIncomingEnabled(enabled: Boolean) {
        lastHostAudioIncomingEnabled = enabled
    }

    fun localMemberId(): String? = memberId

    /**
     * Schedules a delayed audio pass for this generation. A newer call replaces it, and it is
     * skipped if the session ended or the generation moved.
     */
    private fun schedulePostGraceAudioConvergence(reason: String) {
        val generation = reconnectGeneration
        postGraceAudioJob?.cancel()
        postGraceAudioJob = scope.launch {
            delay(HostAudioPostGraceScheduler.delayMs())
            if (!HostAudioPostGraceScheduler.shouldRunScheduledPass(
                    sessionActive,
                    generation,
                    reconnectGeneration,
                )
            ) return@launch
            Log.i("SysaLixMedia", "postGraceAudioConvergence reason=$reason")
            // The room is read after the delay, and a room gone by then ends the pass.
            val current = room ?: return@launch
            applySubscriptionPolicy(current)
            ensureWantedAudioSubscriptions(current)
            applyIncomingSpeakerMute("post_grace_$reason")
            logHostAudioHealthIfNeeded(current, "post_grace_$reason")
            logGuestAudioHealthIfNeeded(current, "post_grace_$reason")
        }
    }

    // Drops the pending post-grace pass unless a subscribed remote audio publication still has no track.
    private fun maybeCancelPostGraceAudioIfHealthy(current: Room) {
        var audioDegraded = false
        current.remoteParticipants.values.forEach { participant ->
            val id = participant.identity?.value
            // Our own identity in the remote map is skipped.
            if (!localIdentity.isNullOrBlank() && id == localIdentity) return@forEach
            participant.trackPublications.values.forEach { publication ->
                if (publication is RemoteTrackPublication &&
                    publication.kind == Track.Kind.AUDIO &&
                    publication.subscribed &&
                    publication.track == null
                ) {
                    audioDegraded = true
                }
            }
        }
        // The scheduler decides from the degraded flag; when it says cancel, the pending pass is
        // dropped.
        val shouldCancel = HostAudioPostGraceScheduler.shouldCancelBecauseHealthy(audioDegraded)
        if (shouldCancel) {
            postGraceAudioJob?.cancel()
            postGraceAudioJob = null
        }
    }

    /**
     * Host only: logs, per guest, whether video publication, subscription, track, renderer binding
     * and UI wish line up.
     */
    fun logHostCameraInbound(reason: String) {
        if (role != DeviceRole.HOST) return
        val current = room ?: run {
            Log.i("SysaLixMedia", "hostCameraInbound reason=$reason room=null")
            return
        }
        current.remoteParticipants.values.forEach { participant ->
            val id = participant.identity?.value ?: return@forEach
            // The host identity and this device are not guests.
            if (id == hostIdentity || id == localIdentity) return@forEach
            val videoPublications = participant.trackPublications.values.filter {
                it.kind == Track.Kind.VIDEO
            }
            val publicationSubscribed = videoPublications
                .filterIsInstance<RemoteTrackPublication>()
                .any { it.subscribed }
            val track = primaryVideo(participant)
            val trackPresent = track != null
            // A renderer counts as bound when the pool's binding for that identity is not stale
            // for this track.
            val rendererBound = track != null && !rendererPool.isBindingStale(id, track)
            val guestId = guestMetaByIdentity[id]?.first ?: id
            val wantedByUi = hostWantsGuestVideo(id, guestMetaByIdentity[id]?.first)
            Log.i(
                "SysaLixMedia",
                "hostCameraInbound reason=$reason guest=$guestId participant=true publication=${videoPublications.isNotEmpty()} subscribed=$publicationSubscribed track=$trackPresent renderer=$rendererBound wanted=$wantedByUi",
            )
        }
    }


    /**
     * Toggles the microphone on IO. A missing room makes the call a no-op that counts as success;
     * a thrown error reports a publish failure and leaves localMicDesired unchanged.
     */
    suspend fun setLocalMicrophoneEnabled(enabled: Boolean): Boolean {
        SysaLixAudioDebug.logPublish(localIdentity, "microphone", enabled)
        val result = withContext(Dispatchers.IO) {
            runCatching { room?.localParticipant?.setMicrophoneEnabled(enabled) }
        }
        if (result.isSuccess) {
            _uiState.update { it.copy(localMicDesired = enabled) }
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

    /**
     * Host emergency microphone. Turning it on checks permission and a connected, ready room
     * before enabling the mic, and any failure returns false with the flag reset. Turning it off
     * restores the normal mic state and returns true.
     */
    suspend fun setHostEmergencyMicOverride(active: Boolean): Boolean {
        hostEmergencyMicOverride = active
        if (!active) {
            // Off: the mic returns to what the UI allows, unless diagnostics forced it off.
            val shouldMicBeOn =
                    _uiState.value.canPublishAudio && !audioDiagnostics.state.value.localMicForcedOff
            setLocalMicrophoneEnabled(shouldMicBeOn)
            // HostLocalMediaAudioPolicy decides whether remote audio policy is re-applied when the
            // emergency changes.
            if (HostLocalMediaAudioPolicy.emergencyMicOverrideReappliesRemoteAudioPolicy()) {
                reapplyRemoteSubscriptionPolicy("emergency_mic_off")
            }
            logLocalMicPublish(shouldMicBeOn, shouldMicBeOn, "emergency_override_off")
            return true
        }

        // Each failed precondition clears the flag again before reporting, so the flag stays true
        // only after a successful enable.
        if (!healthCollector.hasMicrophonePermission()) {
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

        // Enables the mic directly on the captured room on IO, without going through
        // setLocalMicrophoneEnabled.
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

        _uiState.update { it.copy(localMicDesired = true) }
        if (HostLocalMediaAudioPolicy.emergencyMicOverrideReappliesRemoteAudioPolicy()) {
            reapplyRemoteSubscriptionPolicy("emergency_mic_on")
        }
        logLocalMicPublish(true, true, "emergency_override_on")
        return true
    }

    /**
     * Clears the host emergency flag when its owner cleared the emergency. Follow-up work runs
     * only if an override was on or a stop id was given.
     */
    fun clearHostEmergencyOnOwnerCleared(stopTransmissionId: String?) {
        val wasOverride = hostEmergencyMicOverride
        hostEmergencyMicOverride = false
        if (!wasOverride && stopTransmissionId == null) return
        Log.i(
                "SysaLixMedia",
                "emergency cleared with owner override=$wasOverride stop=${stopTransmissionId != null}",
        )
        scope.launch {
            // Calls the package-level function of the same name, passing whether the override had
            // been on.
            com.sysalix.app.media.livekit.clearHostEmergencyOnOwnerCleared(wasOverride, stopTransmissionId, this@LiveKitSessionController)
        }
    }

    fun dispose() {
        // The session is stopped before the scope is cancelled. Cancelling the scope also drops any
        // pending clearHostEmergencyOnOwnerCleared launch.
        stopSession()
        scope.cancel()
    }

    /**
     * Copies identities, view mode, the guest directory and emergency members from the token
     * response, and seeds the UI publish state.
     */
    private fun applyJoinMetadata(info: MediaJoinInfo) {
        hostIdentity = info.hostIdentity
        joinedRoomName = info.room
        localIdentity = info.identity
        memberId = info.memberId
        focusedMemberId = info.focusedMemberId
        // Any mode other than FOCUS counts as grid.
        isGrid = info.mode != SessionMode.FOCUS
        guestMetaByIdentity = info.guests.associate { it.identity to (it.memberId to it.displayName) }
        emergencyMemberIds = info.emergencyMemberIds.toSet()
        // Each join starts with remote video allowed; later snapshots or a pause can turn it off.
        remoteVideoAllowed = true

        // The desired flags need both backend permission and the enable flag, as in join.
        _uiState.update {
            it.copy(
                    isGrid = isGrid,
                    hostIdentity = info.hostIdentity,
                    focusedMemberId = info.focusedMemberId,
                    localMicDesired = info.canPublishAudio && info.microphoneEnabled,
                    localCameraDesired = info.canPublishVideo && info.cameraEnabled,
                    canPublishVideo = info.canPublishVideo,
                    canPublishAudio = info.canPublishAudio,
                    audioMutedByHostPolicy = info.audioMuted,
                    videoDisabledByHostPolicy = info.videoDisabled,
            )
        }
    }


    /**
     * Creates and connects a room for one join and keeps it only while the generation is current.
     * It then applies subscriptions and tiles and marks the session connected.
     */
    private suspend fun connectRoom(info: MediaJoinInfo, generation: Long) {
        // The audio handler puts the device in communication mode for the call.
        val audioHandler = AudioSwitchHandler(appContext.applicationContext).apply {
            audioMode = AudioManager.MODE_IN_COMMUNICATION
        }
        // Room creation runs on IO. A LinkageError from native loading becomes an
        // IllegalStateException, which the join error path handles like any other failure.
        val created = withContext(Dispatchers.IO) {
            // Where WebRTC's native core cannot load, the join fails like any other failed join.
            try {
                // Capture uses the front camera with echo cancellation and noise suppression.
                // Published video uses VP8 simulcast with three layers, and adaptive stream is
                // chosen by role.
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
                                width = SysaLixMediaQualityPolicy.CAPTURE_WIDTH,
                                height = SysaLixMediaQualityPolicy.CAPTURE_HEIGHT,
                                maxFps = SysaLixMediaQualityPolicy.CAPTURE_FPS,
                            ),
                        ),
                        videoTrackPublishDefaults = VideoTrackPublishDefaults(
                            videoEncoding = VideoEncoding(
                                maxBitrate = SysaLixMediaQualityPolicy.PUBLISH_MAX_BITRATE,
                                maxFps = SysaLixMediaQualityPolicy.PUBLISH_MAX_FPS,
                            ),
                            simulcast = true,
                            videoCodec = "vp8",
                            degradationPreference = RtpParameters.DegradationPreference.BALANCED,
                            simulcastLayers = listOf(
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
            } catch (e: LinkageError) {
                throw IllegalStateException("LiveKit native library unavailable", e)
            }
        }
        // A newer join started while the room was being created; drop this one.
        if (HostSessionBootstrapPolicy.staleJoinMustAbort(generation, reconnectGeneration)) {
            // A room created for a superseded join was never stored, so it is only closed.
            closeSupersededRoom(created)
            return
        }
        // Stored before connecting, so events raised during the connect pass the room identity
        // check.
        room = created
        Log.i(
            "SysaLixAudio",
            "roomCreated role=$role handler=${SysaLixAudioDebug.describeHandler(created.audioHandler)}",
        )
        SysaLixAudioDebug.logMode(appContext, "beforeConnect")
        // The collector starts before connect, so early events such as Connected are not missed.
        eventsJob = scope.launch { collectRoomEvents(created, this@LiveKitSessionController) }

        Log.i("SysaLixMedia", "join stage=livekit_connect_start room=${info.room}")
        withContext(Dispatchers.IO) {
            connectToRoom(created, info)
        }
        // If superseded during connect, a room still stored is released together with its
        // collector; a room already replaced is only closed.
        if (HostSessionBootstrapPolicy.staleJoinMustAbort(generation, reconnectGeneration)) {
            if (room == created) {
                disconnectAndReleaseRoom()
            } else {
                closeSupersededRoom(created)
            }
            return
        }
        Log.i("SysaLixMedia", "join stage=livekit_connect_ok remotes=${created.remoteParticipants.size}")
        // First subscription pass, then tiles, then the delayed passes for tracks still attaching.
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
        // Resets duplicate-identity retry state and reports MEDIA_CONNECTED once per connected
        // stretch.
        markMediaConnected()
        // The connecting watchdog is no longer needed once the room is connected.
        sessionWatchdogs.cancelConnecting()
        Log.i(
            "SysaLixConnection",
            "process=$processId session=$generation phase=connected reason=room_connected",
        )
        // Connected clears every reconnect field shown in the UI.
        _uiState.update {
            it.copy(
                phase = ConnectionPhase.Connected,
                errorMessage = null,
                roomReady = true,
                reconnectAttempt = 0,
                connectingStartedAtEpochMs = 0L,
                nextRetryInMs = 0L,
                connectionReason = "",
            )
        }
    }

    /**
     * Applies publish flags to the current room after checking permissions; a missing permission
     * turns that medium off.
     */
    private suspend fun applyPublishFlags(camera: Boolean, microphone: Boolean) {
        val current = room ?: return
        // requestCamera is false only when the camera was asked for without permission. For
        // example, camera true without permission gives false; camera false gives true.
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
        // Final decision per medium: asked for and permitted.
        val localCamera = camera && requestCamera
        val localMic = microphone && requestMic
        SysaLixAudioDebug.logPublish(localIdentity, "microphone", localMic)
        SysaLixAudioDebug.logPublish(localIdentity, "camera", localCamera)
        val result = withContext(Dispatchers.IO) {
            applyPublishFlagsResult(current, localCamera, localMic)
        }
        // The permission banner appears only when the SDK call failed and a requested medium
        // lacked permission.
        val denied = result.isFailure && ((camera && !requestCamera) || (microphone && !requestMic))
        if (denied) {
            _uiState.update {
                it.copy(
                    errorMessage = "Camera or microphone permission is required. Open Android Settings to allow SysaLix, then return here.",
                )
            }
        }
        // Denials are reported whether or not the call succeeded.
        reportPermissionEventsIfNeeded()
        // The desired flags are written only on success; a failure leaves them as they were.
        if (result.isSuccess) {
            _uiState.update {
                it.copy(
                    localMicDesired = localMic,
                    localCameraDesired = localCamera,
                )
            }
        }
    }


    /**
     * Handles events for the current room only. Events from other rooms, or raised during an
     * intentional close, are dropped, and such disconnects are logged.
     */
    internal fun handleRoomEvent(event: RoomEvent) {
        if (intentionalRoomClose || event.room !== room) {
            if (event is RoomEvent.Disconnected) {
                Log.i(
                    "SysaLixConnection",
                    "ignore disconnect reason=${event.reason} current=${event.room === room} intentional=$intentionalRoomClose",
                )
            }
            return
        }
        when (event) {
            is RoomEvent.Connected -> {
                // Connected: marks media connected, re-applies audio and tiles, and schedules the
                // delayed video and audio passes.
                markMediaConnected()
                sessionWatchdogs.cancelConnecting()
                Log.i("SysaLixConnection", "phase=connected reason=room_event")
                _uiState.update {
                    it.copy(phase = ConnectionPhase.Connected, errorMessage = null, roomReady = true)
                }
                room?.let {
                    reconcileAudioPolicy("room_lifecycle")
                    rebuildTracks(it)
                }
                scheduleDeferredTrackRebuild()
                schedulePostGraceAudioConvergence("room_connected")
            }
            is RoomEvent.Reconnecting -> {
                // Reconnecting: the SDK owns recovery, and the resume deadline hands over to the
                // app loop if it takes too long.
                sdkReconnectInProgress = true
                armSdkResumeDeadline(event.room)
                // With no app attempt running, the app loop is stopped so it does not race the
                // SDK; an attempt already running is left to finish.
                if (!reconnectOwner.isAttemptInFlight) {
                    Log.i("SysaLixConnection", "sdk reconnect \u2014 deferring app join")
                    reconnectOwner.stop()
                }
                wasReconnecting = true
                _uiState.update {
                    it.copy(
                        phase = ConnectionPhase.Reconnecting,
                        errorMessage = "Connection temporarily unavailable. Trying again automatically.",
                        roomReady = false,
                    )
                }
            }
            is RoomEvent.ConnectionQualityChanged -> {
                // Quality readings feed the tracker, which can return a transition event code to
                // report.
                val quality = event.quality
                // Readings for the local participant always count; remote readings only when degraded.
                val isLocal = event.participant is LocalParticipant ||
                    (!localIdentity.isNullOrBlank() && event.participant.identity?.value == localIdentity)
                // For example, a remote participant at GOOD is ignored, while one at POOR counts.
                if (isLocal || quality == ConnectionQuality.POOR || quality == ConnectionQuality.LOST) {
                    mediaQuality.onLocalConnectionQuality(quality)
                    mediaQuality.qualityTransitionEvent()?.let { transition ->
                        eventReporter.report(
                            transition,
                            "Media connection quality ${quality.name}",
                            "media",
                            if (transition == "MEDIA_QUALITY_POOR") "WARN" else "INFO",
                            mapOf("quality" to quality.name),
                        )
                    }
                }
            }
            is RoomEvent.Reconnected -> {
                // Reconnected: the SDK has resumed. The app loop stops unless an attempt is in
                // flight, and audio, tiles and delayed passes are refreshed as on a fresh connect.
                sdkReconnectInProgress = false
                if (!reconnectOwner.isAttemptInFlight) {
                    reconnectOwner.stop()
                }
                if (wasReconnecting) {
                    lastSuccessfulReconnectAt = Instant.now().toString()
                    eventReporter.report("MEDIA_RECONNECTED", "Media session restored", "media")
                }
                wasReconnecting = false
                markMediaConnected()
                sessionWatchdogs.cancelConnecting()
                Log.i("SysaLixConnection", "phase=connected reason=room_reconnected")
                // Room readiness after an SDK resume depends on the session still being live and
                // unrevoked.
                val roomReadyAfterSdkReconnected = SessionReconnectPolicy.roomReadyAfterSdkReconnected(
                    sessionActive,
                    accessMonitor.isRevoked(),
                )
                _uiState.update {
                    it.copy(
                        phase = ConnectionPhase.Connected,
                        errorMessage = null,
                        roomReady = roomReadyAfterSdkReconnected,
                    )
                }
                room?.let {
                    reconcileAudioPolicy("room_lifecycle")
                    rebuildTracks(it)
                }
                scheduleDeferredTrackRebuild()
                schedulePostGraceAudioConvergence("room_reconnected")
            }
            is RoomEvent.Disconnected -> {
                // Disconnected: the reason is classified, and an app rejoin, a bounded
                // duplicate-identity retry, or nothing follows.
                sdkReconnectInProgress = false
                val disconnectClass = SessionReconnectPolicy.classify(event.reason.name)
                // The current-room and intentional-close arguments are fixed, because events
                // failing those were filtered out at the top.
                val shouldScheduleAppRejoin = SessionReconnectPolicy.shouldScheduleAppRejoin(
                    disconnectClass,
                    sessionActive,
                    accessMonitor.isRevoked(),
                    true,
                    false,
                )
                val shouldScheduleBoundedDuplicateRetry = SessionReconnectPolicy.shouldScheduleBoundedDuplicateRetry(
                    disconnectClass,
                    sessionActive,
                    accessMonitor.isRevoked(),
                    true,
                    false,
                    duplicateIdentityAttempts,
                )
                markMediaDisconnected()
                _uiState.update {
                    it.copy(
                        phase = ConnectionPhase.Disconnected,
                        errorMessage = "Connection temporarily unavailable. Trying again automatically.",
                        roomReady = false,
                    )
                }
                when {
                    // A rejoin supersedes any duplicate-identity retry and resets its count.
                    shouldScheduleAppRejoin -> {
                        duplicateRetryJob?.cancel()
                        duplicateRetryJob = null
                        duplicateIdentityAttempts = 0
                        scheduleReconnect()
                    }
                    shouldScheduleBoundedDuplicateRetry -> scheduleBoundedDuplicateRetry()
                    else -> Log.i("SysaLixConnection", "disconnect reason=${event.reason} rejoin=false")
                }
            }
            is RoomEvent.TrackSubscribed -> {
                // TrackSubscribed: audio is checked against policy, and every kind re-points
                // wanted video.
                if (event.track.kind == Track.Kind.VIDEO) {
                    Log.i(
                        "SysaLixMedia",
                        "track subscribed kind=video identity=${event.participant.identity?.value} sid=${event.publication.sid}",
                    )
                }
                onTrackSubscribed(event)
                room?.let { reattachWantedVideo(it) }
                if (event.track.kind == Track.Kind.AUDIO) {
                    dumpAudioPath("trackSubscribed-audio")
                }
            }
            is RoomEvent.TrackPublished -> {
                // A host's own publications only re-apply subscription policy.
                if (role == DeviceRole.HOST && isLocalParticipantEvent(event.participant)) {
                    onHostLocalMediaEvent("local_track_published")
                    return
                }
                // Remote publications are subscribed or dropped by policy at once, rather than
                // waiting for a later pass.
                forceSubscribePublishedTrack(event)
                room?.let { reattachWantedVideo(it) }
                scheduleDeferredTrackRebuild()
            }
            is RoomEvent.ParticipantConnected -> {
                // A new participant re-runs video subscriptions and the delayed passes.
                Log.i("SysaLixMedia", "participant connected identity=${event.participant.identity?.value}")
                room?.let { reattachWantedVideo(it) }
                scheduleDeferredTrackRebuild()
            }
            is RoomEvent.ParticipantDisconnected,
            is RoomEvent.TrackUnsubscribed,
            is RoomEvent.TrackMuted,
            is RoomEvent.TrackUnmuted,
            is RoomEvent.TrackUnpublished -> {
                // On the host, these events for its own tracks only re-apply subscription policy.
                if (role == DeviceRole.HOST) {
                    val localEvent = when (event) {
                        is RoomEvent.TrackUnpublished -> isLocalParticipantEvent(event.participant)
                        is RoomEvent.TrackMuted -> isLocalParticipantEvent(event.participant)
                        is RoomEvent.TrackUnmuted -> isLocalParticipantEvent(event.participant)
                        is RoomEvent.TrackUnsubscribed -> isLocalParticipantEvent(event.participant)
                        else -> false
                    }
                    if (localEvent) {
                        onHostLocalMediaEvent(
                            when (event) {
                                is RoomEvent.TrackUnpublished -> "local_track_unpublished"
                                is RoomEvent.TrackMuted -> "local_track_muted"
                                is RoomEvent.TrackUnmuted -> "local_track_unmuted"
                                is RoomEvent.TrackUnsubscribed -> "local_track_unsubscribed"
                                else -> "local_media"
                            },
                        )
                        return
                    }
                }
                when (event) {
                    is RoomEvent.ParticipantDisconnected -> {
                        Log.i("SysaLixMedia", "participant disconnected identity=${event.participant.identity?.value}")
                    }
                    is RoomEvent.TrackUnpublished -> {
                        val kind = event.publication.kind
                        Log.i("SysaLixMedia", "track unpublished kind=$kind identity=${event.participant.identity?.value}")
                        // On a guest, a host video change triggers a media-state refresh.
                        refreshGuestHostProductStateOnHostVideoChange(
                            event.participant.identity?.value,
                            event.publication.kind,
                        )
                    }
                    is RoomEvent.TrackUnsubscribed -> {
                        if (event.track.kind == Track.Kind.VIDEO) {
                            Log.i("SysaLixMedia", "track unsubscribed kind=video identity=${event.participant.identity?.value}")
                            refreshGuestHostProductStateOnHostVideoChange(
                                event.participant.identity?.value,
                                event.track.kind,
                            )
                        }
                    }
                    is RoomEvent.TrackMuted -> {
                        if (event.publication.kind == Track.Kind.VIDEO) {
                            Log.i("SysaLixMedia", "track muted kind=video identity=${event.participant.identity?.value}")
                            refreshGuestHostProductStateOnHostVideoChange(
                                event.participant.identity?.value,
                                event.publication.kind,
                            )
                        }
                    }
                    is RoomEvent.TrackUnmuted -> {
                        if (event.publication.kind == Track.Kind.VIDEO) {
                            Log.i("SysaLixMedia", "track unmuted kind=video identity=${event.participant.identity?.value}")
                            refreshGuestHostProductStateOnHostVideoChange(
                                event.participant.identity?.value,
                                event.publication.kind,
                            )
                        }
                    }
                    else -> Unit
                }
                // Every remote event of this group re-points wanted video.
                room?.let { reattachWantedVideo(it) }
            }
            is RoomEvent.ActiveSpeakersChanged -> {
                // Speaker changes drive only the host's speaking indicator.
                if (role == DeviceRole.HOST) {
                    // Only guests count as active speakers on the host.
                    val speakers = event.speakers
                        .mapNotNull { it.identity?.value }
                        .filter { id ->
                            id != localIdentity && (hostIdentity.isNullOrBlank() || id != hostIdentity)
                        }
                    activeSpeakerTracker.onActiveSpeakers(speakers)
                    publishSpeakingState()
                }
            }
            else -> Unit
        }
    }

    /**
     * Guest count for quality choices: the larger of the directory size and the number of
     * connected non-host remotes. For example, 3 directory entries with 2 connected gives 3.
     */
    private fun hostGuestCount(): Int {
        if (role != DeviceRole.HOST) return 0
        val fromMeta = guestMetaByIdentity.size
        val remote = room?.remoteParticipants?.values?.count { p ->
            val id = p.identity?.value
            !id.isNullOrBlank() && id != hostIdentity && id != localIdentity
        } ?: 0
        return maxOf(fromMeta, remote)
    }

    /**
     * Sleep counts as bandwidth saving only for the matching role.
     */
    private fun guestSleepingForBandwidth(): Boolean =
        role == DeviceRole.GUEST && sleepMode?.isSleeping == true

    private fun hostSleepingForBandwidth(): Boolean =
        role == DeviceRole.HOST && sleepMode?.isSleeping == true

    /**
     * Re-applies media on the scope after a sleep transition.
     */
    fun notifySleepModeChanged() {
        scope.launch { reapplyMediaAfterSleepChange() }
    }

    /**
     * Host only: re-points and rebinds guest video after guests wake.
     */
    fun notifyRemoteGuestsWoke() {
        if (role != DeviceRole.HOST) return
        scope.launch {
            Log.i("SysaLixMedia", "Host video resubscribe/rebind")
            room?.let { reattachWantedVideo(it) }
            scheduleDeferredTrackRebuild()
        }
    }

    /**
     * Re-applies audio, then video subscriptions, then tiles, so the tiles reflect the latest
     * subscriptions.
     */
    private fun reattachWantedVideo(room: Room) {
        reconcileAudioPolicy("reattach_wanted_bundle")
        ensureHostVideoSubscriptions(room)
        rebuildTracks(room)
    }

    /**
     * Guest only: a video change on the host's identity refreshes media state, and any failure is
     * swallowed.
     */
    private fun refreshGuestHostProductStateOnHostVideoChange(identity: String?, kind: Track.Kind) {
        if (role != DeviceRole.GUEST) return
        if (kind != Track.Kind.VIDEO) return
        if (!SysaLixMediaPolicy.isHostIdentity(identity, hostIdentity)) return
        scope.launch { runCatching { refreshMediaState() } }
    }

    /**
     * Without a sleep coordinator nothing is observed; a restart replaces the old observer.
     */
    private fun startSleepModeObserver() {
        val coordinator = sleepMode ?: return
        sleepObserverJob?.cancel()
        sleepObserverJob = scope.launch { observeSleepMode(coordinator) }
    }

    /**
     * After a sleep change, applies the cached snapshot first for a quick restore, then fetches a
     * fresh one, then re-applies subscriptions and tiles either way.
     */
    private suspend fun reapplyMediaAfterSleepChange() {
        val coordinator = sleepMode
        val effectiveSleep = coordinator?.isSleeping == true
        val source = coordinator?.ui?.value?.source
        Log.i(
            "SysaLixSleep",
            "media restore requested effectiveSleep=$effectiveSleep source=$source",
        )

        val cached = mediaStatePoller.state.value
        // The policy decides whether a cached snapshot is applied; the null check is still needed
        // for the smart cast.
        if (SleepWakeMediaPolicy.shouldApplyCachedMediaState(cached != null) && cached != null) {
            Log.i("SysaLixMedia", "camera restore requested")
            applyMediaState(cached)
            Log.i("SysaLixMedia", "video publication restored canPublishVideo=${_uiState.value.canPublishVideo}")
        }

        // A fresh snapshot goes through ingestMediaState, so an older one only triggers a sleep
        // recompute.
        runCatching {
            val fresh = withContext(Dispatchers.IO) { repository.fetchMediaState() }
            ingestMediaState(fresh)
        }.onFailure {
            room?.let { r ->
                applySubscriptionPolicy(r)
                ensureHostVideoSubscriptions(r)
                rebuildTracks(r)
            }
        }

        // Runs in both cases, so subscriptions and tiles follow the sleep state after either
        // outcome.
        room?.let { r ->
            applySubscriptionPolicy(r)
            ensureHostVideoSubscriptions(r)
            rebuildTracks(r)
        }

        // The delayed passes catch tracks that attach after waking.
        scheduleDeferredTrackRebuild()
    }

    /**
     * Publishes which guests are speaking now and refreshes every 500 ms while anyone is, so the
     * indicator clears once speech stops.
     */
    private fun publishSpeakingState() {
        val identities = guestMetaByIdentity.keys
        val speaking = activeSpeakerTracker.speakingNow(identities)
        _uiState.update { it.copy(speakingIdentities = speaking) }

        speakingRefreshJob?.cancel()
        // With no speakers the refresh loop stays off.
        if (speaking.isEmpty()) return

        // Keep refreshing the speaking indicator on the host while anyone is still speaking.
        speakingRefreshJob = scope.launch {
            // The loop stops when the session ends, the role changes, or nobody is speaking.
            while (isActive && sessionActive && role == DeviceRole.HOST) {
                delay(500)
                val fresh = activeSpeakerTracker.speakingNow(guestMetaByIdentity.keys)
                _uiState.update { it.copy(speakingIdentities = fresh) }
                if (fresh.isEmpty()) return@launch
            }
        }
    }


    /**
     * Reacts to a new remote publication. Audio follows audio policy, a guest checks the host
     * video, and a host subscribes or drops guest video and sets its quality.
     */
    private fun forceSubscribePublishedTrack(event: RoomEvent.TrackPublished) {
        val pub = event.publication as? RemoteTrackPublication ?: return
        if (pub.kind == Track.Kind.AUDIO) {
            forceSubscribePublishedAudio(event, pub)
            return
        }
        if (pub.kind != Track.Kind.VIDEO) return
        if (role == DeviceRole.GUEST) {
            forceSubscribeGuestHostVideo(event, pub)
            return
        }
        if (role != DeviceRole.HOST) return
        val identity = event.participant.identity?.value
        val guestMemberId = guestMetaByIdentity[identity]?.first
        // Video the host does not want is unsubscribed immediately.
        if (!hostWantsGuestVideo(identity, guestMemberId)) {
            runCatching { pub.setSubscribed(false) }
            return
        }
        runCatching { pub.setSubscribed(true) }
        // The focused guest is the one whose member id equals focusedMemberId.
        val isFocused = focusedMemberId != null && guestMemberId == focusedMemberId
        val quality = SysaLixMediaQualityPolicy.preferredSubscribeQuality(
            viewerIsHost = true,
            gridMode = isGrid,
            publicationIsFocusedGuest = isFocused,
            hostGuestCount = hostGuestCount(),
            trackAttached = pub.track != null,
        )
        // The policy quality maps one to one onto LiveKit's VideoQuality.
        val videoQuality = when (quality) {
            SysaLixMediaQualityPolicy.SubscribeQuality.LOW -> VideoQuality.LOW
            SysaLixMediaQualityPolicy.SubscribeQuality.MEDIUM -> VideoQuality.MEDIUM
            SysaLixMediaQualityPolicy.SubscribeQuality.HIGH -> VideoQuality.HIGH
        }
        runCatching { pub.setVideoQuality(videoQuality) }
        // Recorded so setSubscriptions does not resend the same quality.
        lastVideoQualityBySid[pub.sid] = videoQuality
        Log.i("SysaLixMedia", "hostForceSubscribe identity=$identity sid=${pub.sid} quality=${quality.name}")
    }

    /**
     * Applies audio policy to a newly published audio track. Publishing counts as true because the
     * event is itself an audio publication.
     */
    private fun forceSubscribePublishedAudio(event: RoomEvent.TrackPublished, pub: RemoteTrackPublication) {
        val identity = event.participant.identity?.value
        val wanted = when (role) {
            DeviceRole.HOST -> SysaLixMediaPolicy.hostShouldSubscribeGuestAudio(
                participantIdentity = identity,
                hostIdentity = hostIdentity,
                localIdentity = localIdentity,
                guestMemberId = guestMetaByIdentity[identity]?.first,
                hostAudioMuted = _uiState.value.audioMutedByHostPolicy || !incomingAudioAllowed,
                emergencyMemberIds = emergencyMemberIds,
                guestIsPublishingAudio = true,
                isGrid = isGrid,
                focusedMemberId = focusedMemberId,
                hostNetworkPaused = hostNetworkPaused,
                hostDeviceSleeping = hostSleepingForBandwidth(),
            )
            DeviceRole.GUEST -> SysaLixMediaPolicy.guestShouldSubscribeHostAudio(
                participantIdentity = identity,
                hostIdentity = hostIdentity,
                localIdentity = localIdentity,
                isGrid = isGrid,
                focusedMemberId = focusedMemberId,
                selfMemberId = memberId,
                incomingAudioAllowed = incomingAudioAllowed,
                hostNetworkPaused = hostNetworkPaused,
                hostEmergencyAudioOverride = hostEmergencyAudioOverride,
            )
            else -> false
        }
        // Unwanted audio is unsubscribed if needed.
        if (!wanted) {
            if (pub.subscribed) {
                runCatching { pub.setSubscribed(false) }
            }
            return
        }
        // A first subscription is followed by a post-grace pass that checks the result.
        if (!pub.subscribed) {
            runCatching { pub.setSubscribed(true) }
            Log.i("SysaLixMedia", "audioForceSubscribe identity=$identity sid=${pub.sid}")
            schedulePostGraceAudioConvergence("audio_track_published")
            return
        }
        // When already subscribed, the gate decides whether an empty subscription is toggled.
        val now = System.currentTimeMillis()
        if (
            audioResubscribeGate.shouldResubscribe(
                sid = pub.sid,
                wantAudio = true,
                subscribed = true,
                trackAttached = pub.track != null,
                nowMs = now,
            )
        ) {
            // Toggle the subscription off and on to recover an empty audio track.
            runCatching {
                pub.setSubscribed(false)
                pub.setSubscribed(true)
            }
            audioResubscribeGate.onResubscribed(pub.sid, now)
            Log.i(
                "SysaLixMedia",
                "audioResubscribeEmptyTrack identity=$identity sid=${pub.sid} reason=track_published_gated",
            )
        } else if (pub.track == null) {
            schedulePostGraceAudioConvergence("audio_track_published_attaching")
        }
    }

    /**
     * Runs two delayed passes that re-point video, after 350 ms and after another 900 ms (1250 ms
     * in total). Each pass quits if the session ended or the generation moved.
     */
    private fun scheduleDeferredTrackRebuild() {
        val generation = reconnectGeneration
        deferredRebuildJob?.cancel()
        deferredRebuildJob = scope.launch {
            delay(350)
            if (!sessionActive) return@launch
            if (
                HostSessionBootstrapPolicy.staleJoinMustAbort(
                    joinGeneration = generation,
                    currentGeneration = reconnectGeneration,
                )
            ) {
                return@launch
            }
            room?.let { reattachWantedVideo(it) }
            delay(900)
            if (!sessionActive) return@launch
            if (
                HostSessionBootstrapPolicy.staleJoinMustAbort(
                    joinGeneration = generation,
                    currentGeneration = reconnectGeneration,
                )
            ) {
                return@launch
            }
            room?.let { activeRoom ->
                reattachWantedVideo(activeRoom)
                if (role == DeviceRole.GUEST) {
                    logGuestHostVideoState(activeRoom, "deferredRebuild")
                }
            }
        }
    }

    /**
     * Host: subscribes wanted guest video, resubscribes empty ones through the gate, and prunes
     * the gate to live SIDs. A guest uses its own host path instead.
     */
    private fun ensureHostVideoSubscriptions(room: Room) {
        if (role == DeviceRole.GUEST) {
            ensureGuestHostVideoSubscription(room)
            return
        }
        if (role != DeviceRole.HOST) return
        val now = System.currentTimeMillis()
        val liveSids = linkedSetOf<String>()
        room.remoteParticipants.values
            .filter { participant ->
                val identity = participant.identity?.value
                !(!localIdentity.isNullOrBlank() && identity == localIdentity) &&
                    !(!hostIdentity.isNullOrBlank() && identity == hostIdentity)
            }
            .forEach { participant ->
                ensureHostVideoSubscriptionsFor(participant, now, liveSids)
            }
        // Gate entries for publications that disappeared are dropped.
        resubscribeGate.retainOnly(liveSids)
    }

    /**
     * Applies audio policy to every remote audio publication: unsubscribe unwanted ones, cycle
     * empty ones through the gate, subscribe missing ones. It then prunes the gate.
     */
    private fun ensureWantedAudioSubscriptions(room: Room) {
        val now = System.currentTimeMillis()
        val liveSids = linkedSetOf<String>()
        room.remoteParticipants.values
            .filter { !(!localIdentity.isNullOrBlank() && it.identity?.value == localIdentity) }
            .forEach { participant ->
                val remoteIdentity = participant.identity?.value
                val wanted = when (role) {
                    DeviceRole.HOST -> {
                        // Here a host does not subscribe to a participant carrying the host
                        // identity.
                        if (!hostIdentity.isNullOrBlank() && remoteIdentity == hostIdentity) {
                            false
                        } else {
                            SysaLixMediaPolicy.hostShouldSubscribeGuestAudio(
                                participantIdentity = remoteIdentity,
                                hostIdentity = hostIdentity,
                                localIdentity = localIdentity,
                                guestMemberId = guestMetaByIdentity[remoteIdentity]?.first,
                                hostAudioMuted = _uiState.value.audioMutedByHostPolicy || !incomingAudioAllowed,
                                emergencyMemberIds = emergencyMemberIds,
                                guestIsPublishingAudio = participant.trackPublications.values.any {
                                    it.kind == Track.Kind.AUDIO
                                },
                                isGrid = isGrid,
                                focusedMemberId = focusedMemberId,
                                hostNetworkPaused = hostNetworkPaused,
                                hostDeviceSleeping = hostSleepingForBandwidth(),
                            )
                        }
                    }
                    DeviceRole.GUEST -> SysaLixMediaPolicy.guestShouldSubscribeHostAudio(
                        participantIdentity = remoteIdentity,
                        hostIdentity = hostIdentity,
                        localIdentity = localIdentity,
                        isGrid = isGrid,
                        focusedMemberId = focusedMemberId,
                        selfMemberId = memberId,
                        incomingAudioAllowed = incomingAudioAllowed,
                        hostNetworkPaused = hostNetworkPaused,
                        hostEmergencyAudioOverride = hostEmergencyAudioOverride,
                    )
                    else -> false
                }
                participant.trackPublications.values
                    .filterIsInstance<RemoteTrackPublication>()
                    .filter { it.kind == Track.Kind.AUDIO }
                    .forEach { pub ->
                        liveSids.add(pub.sid)
                        // Order: unwanted first, then a gated empty-track cycle, then a plain
                        // subscribe.
                        if (!wanted) {
                            if (pub.subscribed) {
                                runCatching { pub.setSubscribed(false) }
                            }
                        } else if (
                            audioResubscribeGate.shouldResubscribe(
                                sid = pub.sid,
                                wantAudio = true,
                                subscribed = pub.subscribed,
                                trackAttached = pub.track != null,
                                nowMs = now,
                            )
                        ) {
                            runCatching {
                                pub.setSubscribed(false)
                                pub.setSubscribed(true)
                            }
                            audioResubscribeGate.onResubscribed(pub.sid, now)
                            Log.i(
                                "SysaLixMedia",
                                "resubscribe audio guest=$remoteIdentity sid=${pub.sid} reason=empty_track_gate",
                            )
                        } else if (!pub.subscribed) {
                            runCatching { pub.setSubscribed(true) }
                            Log.i(
                                "SysaLixMedia",
                                "audio subscribed identity=$remoteIdentity sid=${pub.sid}",
                            )
                        }
                    }
            }
        audioResubscribeGate.retainOnly(liveSids)
    }

    /**
     * Sets the room speaker mute from role policy. shouldApplySpeakerMute compares it with the
     * latch, and the latch then records the outcome through latchAfter.
     */
    private fun applyIncomingSpeakerMute(reason: String) {
        val activeRoom = room ?: return
        val desiredMute = when (role) {
            // A host mutes when sleep blocks incoming audio, when it is paused with no emergency
            // members, or when incoming audio is not allowed.
            DeviceRole.HOST -> {
                val sleepBlocksAudio = sleepMode?.isSleeping == true &&
                    sleepMode.incomingAudioAllowed(otherwiseAllow = true).not()
                // For example, paused with one emergency member keeps the speaker on.
                val networkHeld = hostNetworkPaused && emergencyMemberIds.isEmpty()
                sleepBlocksAudio || networkHeld || !incomingAudioAllowed
            }
            DeviceRole.GUEST -> AudioOffPolicy.guestSpeakerMuted(incomingAudioAllowed)
            else -> false
        }
        // shouldApplySpeakerMute can skip the SDK call when the latch already matches.
        if (!GuestHostReceiveControl.shouldApplySpeakerMute(lastSpeakerMuteApplied, desiredMute)) return
        val result = runCatching { activeRoom.setSpeakerMute(desiredMute) }
        lastSpeakerMuteApplied = MediaSideEffectHonesty.latchAfter(
            previous = lastSpeakerMuteApplied,
            desired = desiredMute,
            succeeded = result.isSuccess,
        )
        result.onFailure { error ->
            Log.w(
                "SysaLixMedia",
                "speakerMute failed desired=$desiredMute reason=$reason error=${error.message}",
            )
        }.onSuccess {
            Log.i(
                "SysaLixMedia",
                "speakerMute=$desiredMute reason=$reason role=$role incomingAllowed=$incomingAudioAllowed",
            )
        }
    }


    // Manages video subscriptions and recovery for guest and host devices in a LiveKit room.

    private fun ensureHostVideoSubscriptionsFor(
        participant: RemoteParticipant,
        nowMs: Long,
        liveSids: MutableSet<String>? = null,
    ) {
        // liveSids is null for a single-guest repair, which does not prune the gate.
        val guestId = participant.identity?.value
        val memberId = guestMetaByIdentity[guestId]?.first
        // One wish covers all of this guest's video publications.
        val subscribeVideo = hostWantsGuestVideo(guestId, memberId)
        participant.trackPublications.values
            .filterIsInstance<RemoteTrackPublication>()
            .filter { it.kind == Track.Kind.VIDEO }
            .forEach { pub ->
                liveSids?.add(pub.sid)
                if (!subscribeVideo) {
                    if (pub.subscribed) {
                        runCatching { pub.setSubscribed(false) }
                    }
                    return@forEach
                }
                // For a subscribed publication, the gate decides whether an empty one is cycled
                // off and on.
                if (resubscribeGate.shouldResubscribe(
                        sid = pub.sid,
                        wantVideo = true,
                        subscribed = pub.subscribed,
                        trackAttached = pub.track != null,
                        nowMs = nowMs,
                    )
                ) {
                    runCatching {
                        pub.setSubscribed(false)
                        pub.setSubscribed(true)
                    }
                    resubscribeGate.onResubscribed(pub.sid, nowMs)
                    Log.i("SysaLixMedia", "resubscribe guest=$guestId sid=${pub.sid} reason=empty_track_gate")
                } else {
                    if (!pub.subscribed) {
                        runCatching { pub.setSubscribed(true) }
                        Log.i("SysaLixMedia", "track subscribed identity=$guestId sid=${pub.sid}")
                    }
                }
            }
    }

    /**
     * Subscribes to a newly published host video when the guest wants it; otherwise drops an
     * existing subscription.
     */
    private fun forceSubscribeGuestHostVideo(
        event: RoomEvent.TrackPublished,
        pub: RemoteTrackPublication,
    ) {
        val participantIdentity = event.participant.identity?.value
        val wantsHost = guestWantsHostVideo(participantIdentity)
        if (!wantsHost) {
            if (pub.subscribed) {
                runCatching { pub.setSubscribed(false) }
            }
            return
        }
        // Subscribes if needed, or cycles an empty subscription through the gate.
        resubscribeEmptyOrSubscribe(pub, participantIdentity, "guestForceSubscribeHost")
    }

    /**
     * Guest side: keeps remote video subscriptions in line with what the guest wants and
     * prunes the resubscribe gate to the publications still in use.
     */
    private fun ensureGuestHostVideoSubscription(room: Room) {
        val liveSids = linkedSetOf<String>()
        room.remoteParticipants.values.forEach { participant ->
            val participantIdentity = participant.identity?.value
            if (!localIdentity.isNullOrBlank() && participantIdentity == localIdentity) return@forEach
            // The wish depends on the participant's identity, so it is evaluated per remote.
            val wantsHost = guestWantsHostVideo(participantIdentity)
            participant.trackPublications.values
                .filterIsInstance<RemoteTrackPublication>()
                .filter { it.kind == Track.Kind.VIDEO }
                .forEach { pub ->
                    if (!wantsHost) {
                        if (pub.subscribed) {
                            runCatching { pub.setSubscribed(false) }
                        }
                        return@forEach
                    }
                    // A new SID for the host video drops the quality cached for the old SID.
                    if (
                        GuestHostCameraRecovery.publicationReplaced(
                            previousSid = lastHostVideoPublicationSid,
                            nextSid = pub.sid,
                        )
                    ) {
                        lastVideoQualityBySid.remove(lastHostVideoPublicationSid)
                        Log.i(
                            "SysaLixMedia",
                            "hostVideoRecovery reason=publication_replaced identity=$participantIdentity sid=${pub.sid} previous=$lastHostVideoPublicationSid",
                        )
                    }
                    liveSids += pub.sid
                    resubscribeEmptyOrSubscribe(pub, participantIdentity, "guestResubscribeEmptyTrack")
                }
        }
        // Gate entries for other SIDs are dropped.
        resubscribeGate.retainOnly(liveSids)
    }

    /**
     * Guest check after a snapshot. It re-applies subscriptions and tiles, then asks recovery
     * policy whether the host camera turned on, the tile is stuck or the publication was replaced,
     * and schedules delayed rebuilds if so.
     */
    private fun recoverGuestHostVideo(room: Room, previousHostCameraEnabled: Boolean) {
        // Fallback key for when the host identity is unknown.
        val hostId = hostIdentity?.takeIf { it.isNotBlank() } ?: "host"
        // Read before rebuildTracks updates lastHostVideoPublicationSid.
        val previousPublicationSid = lastHostVideoPublicationSid
        applySubscriptionPolicy(room)
        ensureGuestHostVideoSubscription(room)
        rebuildTracks(room)
        val snapshot = guestHostVideoSnapshot(room)
        val hostParticipant = room.remoteParticipants.values.firstOrNull { it.identity?.value == hostIdentity }
        val track = hostParticipant?.let(::primaryVideo)
        val hostVideoWanted = guestWantsHostVideo(hostIdentity)
        // Counts only a camera change that policy treats as turned on, and only while host video
        // is wanted.
        val cameraTurnedOn =
            hostVideoWanted &&
                GuestHostCameraRecovery.needsVideoAttachAfterHostCameraOn(
                    previousHostCameraEnabled = previousHostCameraEnabled,
                    nextHostCameraEnabled = hostCameraEnabled,
                )
        val stuckSnapshot = GuestHostCameraRecovery.needsSnapshotRebuild(
            hostPresent = snapshot.participantPresent,
            hostCameraEnabled = hostCameraEnabled,
            publicationPresent = snapshot.publicationPresent,
            trackReady = snapshot.trackReady,
            hostPaused = hostNetworkPaused,
            hostVideoIncomingEnabled = _uiState.value.hostVideoIncomingEnabled,
            remoteVideoAllowed = remoteVideoAllowed,
        )
        val publicationReplaced = GuestHostCameraRecovery.shouldRebindReplacedPublication(
            previousSid = previousPublicationSid,
            nextSid = snapshot.publicationSid,
            hostCameraEnabled = hostCameraEnabled,
            trackReady = snapshot.trackReady,
            hostVideoIncomingEnabled = _uiState.value.hostVideoIncomingEnabled,
        )
        // A stalled frame flow here is only logged; its repair is left to the watchdog.
        val stalledSink = track != null &&
            guestDirectVideoHealth.isFrameFlowStalled(
                key = hostId,
                track = track,
                nowEpochMs = System.currentTimeMillis(),
            )
        when {
            hostVideoWanted && (cameraTurnedOn || stuckSnapshot || publicationReplaced) -> {
                Log.i(
                    "SysaLixMedia",
                    "hostVideoRecovery reason=${when { cameraTurnedOn -> "host_camera_on"; publicationReplaced -> "publication_replaced"; else -> "snapshot_rebuild" }}",
                )
                scheduleDeferredTrackRebuild()
            }
            stalledSink && hostVideoWanted -> {
                Log.i("SysaLixMedia", "hostVideoRecovery stalled_frame_flow host=$hostId owner=watchdog")
            }
        }
        // Policy decides whether this poll resets the recovery budget.
        if (GuestHostMediaRecovery.pollResetsRecoveryBudget(
                wantsHostVideo = hostVideoWanted,
                hostCameraTurnedOn = cameraTurnedOn,
                publicationReplaced = publicationReplaced,
            )
        ) {
            guestVideoRecovery.onHealthy(hostId)
        }
        logGuestHostCamera(snapshot)
        logGuestRenderHealthIfNeeded(room, reason = "guest_recover")
    }

    /**
     * Snapshot of the host's participant, video publication, subscription and track. The SID
     * prefers a remote publication.
     */
    private fun guestHostVideoSnapshot(room: Room): GuestHostVideoSnapshot {
        val participant = room.remoteParticipants.values.firstOrNull { it.identity?.value == hostIdentity }
        val videoPublications = participant
            ?.trackPublications
            ?.values
            ?.filter { it.kind == Track.Kind.VIDEO }
            .orEmpty()
        val remoteVideoPublications = videoPublications.filterIsInstance<RemoteTrackPublication>()
        return GuestHostVideoSnapshot(
            participantPresent = participant != null,
            publicationPresent = videoPublications.isNotEmpty(),
            publicationSid = remoteVideoPublications.firstOrNull()?.sid
                ?: videoPublications.firstOrNull()?.sid,
            subscribed = remoteVideoPublications.any { it.subscribed },
            trackReady = participant?.let(::primaryVideo) != null,
        )
    }

    /**
     * Guest only; a line is logged only when it changes.
     */
    private fun logGuestHostCamera(snapshot: GuestHostVideoSnapshot) {
        if (role != DeviceRole.GUEST) return
        val finalSurface = GuestHostCameraRecovery.surface(
            hostPaused = hostNetworkPaused,
            hostCameraEnabled = hostCameraEnabled,
            hostParticipantPresent = snapshot.participantPresent,
            hostVideoTrackPresent = snapshot.trackReady,
            localPaused = devicePaused,
            emergencyIncoming = guestEmergencyActive,
            hostVideoIncomingEnabled = _uiState.value.hostVideoIncomingEnabled,
        )
        val message =
            "hostCamera backend=$hostCameraEnabled participant=${snapshot.participantPresent} " +
                "publication=${snapshot.publicationPresent} subscribed=${snapshot.subscribed} " +
                "track=${snapshot.trackReady} finalSurface=$finalSurface"
        if (message == lastGuestHostCameraLog) return
        lastGuestHostCameraLog = message
        Log.i("SysaLixMedia", message)
    }

    /**
     * Guest only: logs host render health while it is not healthy. On a return to health it logs
     * once and resets the recovery budget.
     */
    private fun logGuestRenderHealthIfNeeded(room: Room, reason: String) {
        if (role != DeviceRole.GUEST) return
        val hostId = hostIdentity?.takeIf { it.isNotBlank() } ?: return
        val participant = room.remoteParticipants.values.firstOrNull { it.identity?.value == hostIdentity }
        val videoPublications = participant
            ?.trackPublications
            ?.values
            ?.filter { it.kind == Track.Kind.VIDEO }
            .orEmpty()
        val remotePublications = videoPublications.filterIsInstance<RemoteTrackPublication>()
        val track = participant?.let(::primaryVideo)
        val nowMs = System.currentTimeMillis()
        val rendererBound = track != null && guestDirectVideoHealth.isRendererBound(hostId, track)
        val frameFlowStalled = track != null && guestDirectVideoHealth.isFrameFlowStalled(hostId, track, nowMs)
        // Healthy means a track is present, its renderer is bound, no first-frame repair is
        // needed, and frames are flowing.
        if (
            track != null &&
                rendererBound &&
                !guestDirectVideoHealth.needsFirstFrameRepair(hostId, track, nowMs) &&
                !frameFlowStalled
        ) {
            if (lastGuestRenderHealthLog != null) {
                Log.i("SysaLixMedia", "guestRenderHealth healthy reason=$reason host=$hostId")
                lastGuestRenderHealthLog = null
            }
            guestVideoRecovery.onHealthy(hostId)
            return
        }
        val message =
            "reason=$reason host=$hostId participant=${participant != null} " +
                "publication=${videoPublications.isNotEmpty()} subscribed=${remotePublications.any { it.subscribed }} " +
                "track=${track != null} muted=${videoPublications.any { it.muted }} " +
                "wanted=${guestWantsHostVideo(hostId)} rendererBound=$rendererBound " +
                "surfaceAlive=${guestDirectVideoHealth.isSurfaceAlive(hostId)} " +
                "firstFrame=${guestDirectVideoHealth.hasFirstFrame(hostId)} " +
                "ageSinceBindMs=${guestDirectVideoHealth.ageSinceBindMs(hostId, nowMs)} " +
                "lastFrameAgeMs=${guestDirectVideoHealth.lastFrameAgeMs(hostId, nowMs)} " +
                "recovery=${guestVideoRecovery.attempts(hostId)}"
        // An unchanged unhealthy state is logged once.
        if (message == lastGuestRenderHealthLog) return
        lastGuestRenderHealthLog = message
        Log.i("SysaLixMedia", "guestRenderHealth $message")
    }


    /**
     * Subscribes an unsubscribed publication; for a subscribed one, the video gate decides whether
     * to cycle it.
     */
    private fun resubscribeEmptyOrSubscribe(pub: RemoteTrackPublication, identity: String?, logLabel: String) {
        val now = System.currentTimeMillis()
        if (!pub.subscribed) {
            runCatching { pub.setSubscribed(true) }
            return
        }
        if (resubscribeGate.shouldResubscribe(
                sid = pub.sid,
                subscribed = true,
                wantVideo = true,
                trackAttached = pub.track != null,
                nowMs = now,
            )
        ) {
            // Cycle the subscription so the publication gets bound again.
            runCatching {
                pub.setSubscribed(false)
                pub.setSubscribed(true)
            }
            resubscribeGate.onResubscribed(pub.sid, now)
            Log.i("SysaLixMedia", "$logLabel identity=$identity sid=${pub.sid} gated=true")
        }
    }

    /**
     * Logs the host video state for a guest with a connecting reason; roomNameOverride replaces
     * joinedRoomName in the line.
     */
    private fun logGuestHostVideoState(
        room: Room,
        event: String,
        roomNameOverride: String? = null,
    ) {
        val host = room.remoteParticipants.values.find { it.identity?.value == hostIdentity }
        val pubs = host?.trackPublications?.values ?: emptyList()
        val vidPubs = pubs.filter { it.kind == Track.Kind.VIDEO }
        val remote = vidPubs.filterIsInstance<RemoteTrackPublication>()
        val reason = HostConnectingVideoReason.classify(
            hostCameraEnabled && host?.let { primaryVideo(it) } == null,
            true,
            _uiState.value.phase == ConnectionPhase.Connected,
            host != null,
            vidPubs.isNotEmpty(),
            remote.any { it.subscribed },
            vidPubs.any { it.track != null },
            paused = hostNetworkPaused,
            cameraEnabled = hostCameraEnabled,
        )
        Log.i(
            "SysaLixMedia",
            "guestHostVideo reason=$event connecting=${HostConnectingVideoReason.logLabel(reason)} room=${roomNameOverride ?: joinedRoomName} local=$localIdentity host=$hostIdentity hostPresent=${host != null} remotes=${room.remoteParticipants.size} pubs=${vidPubs.size} sub=${remote.any { it.subscribed }} track=${vidPubs.any { it.track != null }} paused=$hostNetworkPaused hostCameraEnabled=$hostCameraEnabled",
        )
    }

    /**
     * Checks subscribed audio against policy. Our own identity and disallowed audio are
     * unsubscribed again; video is ignored here.
     */
    private fun onTrackSubscribed(event: RoomEvent.TrackSubscribed) {
        val participant = event.participant
        val identity = participant.identity?.value
        if (event.track.kind != Track.Kind.AUDIO) {
            return
        }
        val localId = localIdentity
        if (!localId.isNullOrBlank() && identity == localId) {
            SysaLixAudioDebug.logRemoteAudioSubscribe(localIdentity, identity, false, "reject-local-identity")
            (event.publication as? RemoteTrackPublication)?.let { pub ->
                runCatching { pub.setSubscribed(false) }
            }
            return
        }
        val allow = when (role) {
            DeviceRole.HOST -> {
                val meta = identity?.let { guestMetaByIdentity[it] }
                SysaLixMediaPolicy.hostShouldSubscribeGuestAudio(
                    participantIdentity = identity,
                    hostIdentity = hostIdentity,
                    localIdentity = localIdentity,
                    guestMemberId = meta?.first,
                    hostAudioMuted = _uiState.value.audioMutedByHostPolicy || !incomingAudioAllowed,
                    emergencyMemberIds = emergencyMemberIds,
                    guestIsPublishingAudio = true,
                    isGrid = isGrid,
                    focusedMemberId = focusedMemberId,
                    hostNetworkPaused = hostNetworkPaused,
                    hostDeviceSleeping = hostSleepingForBandwidth(),
                )
            }
            DeviceRole.GUEST -> SysaLixMediaPolicy.guestShouldSubscribeHostAudio(
                participantIdentity = identity,
                hostIdentity = hostIdentity,
                localIdentity = localIdentity,
                isGrid = isGrid,
                focusedMemberId = focusedMemberId,
                selfMemberId = memberId,
                incomingAudioAllowed = incomingAudioAllowed,
                hostNetworkPaused = hostNetworkPaused,
                hostEmergencyAudioOverride = hostEmergencyAudioOverride,
            )
            else -> false
        }
        SysaLixAudioDebug.logRemoteAudioSubscribe(
            localIdentity,
            identity,
            allow,
            if (allow) "allowed" else "policy-reject",
        )
        if (!allow) {
            (event.publication as? RemoteTrackPublication)?.let { pub ->
                runCatching { pub.setSubscribed(false) }
            }
        }
        SysaLixAudioDebug.logMode(appContext, "onRemoteAudio")
    }

    /**
     * Guest wish for a participant's video, combining host policy, the receive selection,
     * emergency, local permission, pause and host camera.
     */
    private fun guestWantsHostVideo(identity: String?): Boolean {
        return GuestHostVideoPolicy.wantsHostVideo(
            participantIdentity = identity.orEmpty(),
            hostIdentity = hostIdentity.orEmpty(),
            localIdentity = localIdentity.orEmpty(),
            hostVideoDisabled = _uiState.value.videoDisabledByHostPolicy,
            hostVideoIncomingEnabled = _uiState.value.hostVideoIncomingEnabled,
            guestEmergencyActive = guestEmergencyActive,
            remoteVideoAllowed = remoteVideoAllowed,
            hostNetworkPaused = hostNetworkPaused,
            hostCameraEnabled = hostCameraEnabled,
        )
    }

    /**
     * Host wish for a guest's video, given view mode, emergency members, pause and sleep.
     */
    private fun hostWantsGuestVideo(identity: String?, guestMemberId: String?): Boolean {
        return SysaLixMediaPolicy.hostShouldSubscribeGuestVideo(
            participantIdentity = identity,
            hostIdentity = hostIdentity,
            localIdentity = localIdentity,
            guestMemberId = guestMemberId,
            isGrid = isGrid,
            focusedMemberId = focusedMemberId,
            emergencyMemberIds = emergencyMemberIds,
            hostNetworkPaused = hostNetworkPaused,
            hostDeviceSleeping = hostSleepingForBandwidth(),
        )
    }

    /**
     * Works out, per remote participant, whether video and audio are wanted for this role and
     * applies that to each of its publications.
     */
    internal fun applySubscriptionPolicy(room: Room) {
        // Local copies keep the values fixed through the loop.
        val hostIdentity = this.hostIdentity
        val localIdentity = this.localIdentity
        for (remote in room.remoteParticipants.values) {
            val id = remote.identity?.value
            // Our own identity in the remote map is fully unsubscribed.
            if (!localIdentity.isNullOrBlank() && id == localIdentity) {
                setSubscriptions(remote, video = false, audio = false)
                SysaLixAudioDebug.logRemoteAudioSubscribe(localIdentity, id, false, "skip-local-in-remote-map")
                continue
            }
            val audio: Boolean
            val video: Boolean
            when (role) {
                DeviceRole.HOST -> {
                    val meta = id?.let { guestMetaByIdentity[it] }
                    video = hostWantsGuestVideo(id, meta?.first)
                    audio = SysaLixMediaPolicy.hostShouldSubscribeGuestAudio(
                        participantIdentity = id,
                        hostIdentity = hostIdentity,
                        localIdentity = localIdentity,
                        guestMemberId = meta?.first,
                        hostAudioMuted = _uiState.value.audioMutedByHostPolicy || !incomingAudioAllowed,
                        emergencyMemberIds = emergencyMemberIds,
                        guestIsPublishingAudio = remote.trackPublications.values.any { it.kind == Track.Kind.AUDIO },
                        isGrid = isGrid,
                        focusedMemberId = focusedMemberId,
                        hostNetworkPaused = hostNetworkPaused,
                        hostDeviceSleeping = hostSleepingForBandwidth(),
                    )
                }
                DeviceRole.GUEST -> {
                    video = guestWantsHostVideo(id)
                    audio = SysaLixMediaPolicy.guestShouldSubscribeHostAudio(
                        participantIdentity = id,
                        hostIdentity = hostIdentity,
                        localIdentity = localIdentity,
                        isGrid = isGrid,
                        focusedMemberId = focusedMemberId,
                        selfMemberId = memberId,
                        incomingAudioAllowed = incomingAudioAllowed,
                        hostNetworkPaused = hostNetworkPaused,
                        hostEmergencyAudioOverride = hostEmergencyAudioOverride,
                    )
                }
                else -> {
                    // An unknown role subscribes to nothing.
                    audio = false
                    video = false
                }
            }
            val hasAudioPub = remote.trackPublications.values.any { it.kind == Track.Kind.AUDIO }
            if (hasAudioPub) {
                SysaLixAudioDebug.logRemoteAudioSubscribe(
                    localIdentity,
                    id,
                    audio,
                    "policy-apply",
                )
            }
            setSubscriptions(remote, video = video, audio = audio)
        }
    }

    /**
     * Toggles each publication only when its state differs, and sets video quality only when it
     * changes from the last one sent.
     */
    private fun setSubscriptions(participant: RemoteParticipant, video: Boolean, audio: Boolean) {
        val identity = participant.identity?.value
        val guestMemberId = identity?.let { guestMetaByIdentity[it] }?.first
        val focused = focusedMemberId
        // Focus affects quality only on the host.
        val thisGuestFocused = role == DeviceRole.HOST && focused != null && guestMemberId == focused
        for (pub in participant.trackPublications.values.filterIsInstance<RemoteTrackPublication>()) {
            val shouldSubscribe = when (pub.kind) {
                Track.Kind.VIDEO -> video
                Track.Kind.AUDIO -> audio
                else -> false
            }
            if (pub.subscribed != shouldSubscribe) {
                runCatching { pub.setSubscribed(shouldSubscribe) }
            }
            if (shouldSubscribe && pub.kind == Track.Kind.VIDEO) {
                val preferred = SysaLixMediaQualityPolicy.preferredSubscribeQuality(
                    viewerIsHost = role == DeviceRole.HOST,
                    gridMode = role == DeviceRole.HOST && isGrid,
                    publicationIsFocusedGuest = thisGuestFocused,
                    hostGuestCount = hostGuestCount(),
                    guestSleeping = guestSleepingForBandwidth(),
                    guestEmergencyHostVideoHigh = guestEmergencyActive,
                    trackAttached = pub.track != null,
                )
                val livekitQuality = when (preferred) {
                    SysaLixMediaQualityPolicy.SubscribeQuality.LOW -> VideoQuality.LOW
                    SysaLixMediaQualityPolicy.SubscribeQuality.MEDIUM -> VideoQuality.MEDIUM
                    SysaLixMediaQualityPolicy.SubscribeQuality.HIGH -> VideoQuality.HIGH
                }
                // For example, HIGH last sent and LOW now preferred sends one call; LOW again
                // sends none.
                val last = lastVideoQualityBySid[pub.sid]
                if (last != livekitQuality) {
                    runCatching { pub.setVideoQuality(livekitQuality) }
                    lastVideoQualityBySid[pub.sid] = livekitQuality
                }
                mediaQuality.onSubscriptionQuality(preferred.name)
            }
        }
    }


    /**
     * Builds the host tile for a guest, or the guest tiles for a host, from current participants.
     * It rebinds host renderers and publishes the tiles and the local video track.
     */
    internal fun rebuildTracks(room: Room) {
        val hostParticipant = room.remoteParticipants.values.find { it.identity?.value == hostIdentity }
        // A guest gets no host tile when it does not want the host video or the host is absent.
        val guestSlot = when {
            role == DeviceRole.GUEST && !guestWantsHostVideo(hostIdentity) -> null
            hostParticipant == null -> null
            else -> {
                val video = primaryVideo(hostParticipant)
                RemoteVideoSlot(
                    hostParticipant.identity?.value.orEmpty(),
                    null,
                    null,
                    video,
                    video != null,
                    hostCameraEnabled,
                    true,
                    true
                )
            }
        }

        // Guest tiles exclude the host and ourselves and are sorted by display name, ignoring
        // case.
        val rawGuestSlots = room.remoteParticipants.values
            .filter { it.identity?.value != hostIdentity }
            .filterNot { it.identity?.value == localIdentity }
            .map { participant ->
                val identity = participant.identity?.value.orEmpty()
                val meta = guestMetaByIdentity[identity]
                val video = primaryVideo(participant)
                RemoteVideoSlot(
                    identity,
                    meta?.first,
                    meta?.second ?: participant.name,
                    video,
                    video != null,
                    true,
                    true,
                    true
                )
            }
            .sortedBy { it.displayName.orEmpty().lowercase() }

        // The host rebinds pooled renderers to current tracks before reading their binding state.
        if (role == DeviceRole.HOST) {
            rawGuestSlots.forEach { slot ->
                val track = slot.videoTrack ?: return@forEach
                val key = slot.identity.ifBlank { return@forEach }
                rendererPool.rebindIfPresent(key, room, track, "rebuild_tracks")
            }
        }

        val guestSlots = when (role) {
            DeviceRole.HOST -> rawGuestSlots.map { slot ->
                val track = slot.videoTrack
                val key = slot.identity.takeIf { it.isNotBlank() }
                if (track == null || key == null) {
                    slot
                } else {
                    slot.copy(rendererBound = !rendererPool.isBindingStale(key, track))
                }
            }
            else -> rawGuestSlots
        }

        if (role == DeviceRole.HOST) {
            // Pool entries for guests no longer present are dropped.
            rendererPool.retainKeys(rawGuestSlots.mapNotNull { it.identity.takeIf { id -> id.isNotBlank() } }.toSet())
        }

        // Each role clears the other role's fields.
        _uiState.update {
            it.copy(
                hostVideo = guestSlot.takeIf { role == DeviceRole.GUEST },
                hostParticipantPresent = role == DeviceRole.GUEST && hostParticipant != null,
                guestVideos = if (role == DeviceRole.HOST) guestSlots else emptyList(),
                localVideoTrack = room.localParticipant.trackPublications.values
                    .mapNotNull { it.track as? VideoTrack }
                    .firstOrNull()
            )
        }
        if (role == DeviceRole.HOST) {
            logHostConnectingVideoIfNeeded(room)
            logHostRenderHealthIfNeeded(room)
        } else if (role == DeviceRole.GUEST) {
            val snapshot = guestHostVideoSnapshot(room)
            // Remembers the host video SID for replacement detection.
            snapshot.publicationSid?.let { lastHostVideoPublicationSid = it }
            logGuestHostCamera(snapshot)
            logGuestRenderHealthIfNeeded(room, "rebuild_tracks")
        }
    }

    /**
     * First unmuted video publication that has a video track.
     */
    private fun primaryVideo(participant: RemoteParticipant): VideoTrack? =
        participant.trackPublications.values
            .filter { it.kind == Track.Kind.VIDEO && !it.muted }
            .mapNotNull { it.track as? VideoTrack }
            .firstOrNull()

    /**
     * Host only: logs guests whose video is still connecting, with a reason. Guests that are
     * paused, camera off, sleeping, offline or not waiting are left out, and an unchanged line is
     * not repeated.
     */
    private fun logHostConnectingVideoIfNeeded(current: Room) {
        if (role != DeviceRole.HOST) return
        val phaseConnected = _uiState.value.phase == ConnectionPhase.Connected
        val roomReady = _uiState.value.roomReady
        val log = current.remoteParticipants.values.mapNotNull { participant ->
            val guestId = participant.identity?.value ?: return@mapNotNull null
            if (guestId == hostIdentity || guestId == localIdentity) return@mapNotNull null
            val publication = participant.trackPublications.values.filter { it.kind == Track.Kind.VIDEO }
            val publicationPresent = publication.isNotEmpty()
            val remotePublication = publication.filterIsInstance<RemoteTrackPublication>()
            val subscribed = remotePublication.any { it.subscribed == true }
            val primaryVideo = primaryVideo(participant)
            val videoTrackPresent = primaryVideo != null
            val rendererBound = primaryVideo?.let { !rendererPool.isBindingStale(guestId, it) } == true
            val firstFramePending = rendererBound && !rendererPool.hasFirstFrame(guestId)
            val meta = guestMetaByIdentity[guestId]
            val label = meta?.second ?: guestId
            val hostWants = hostWantsGuestVideo(guestId, meta?.first)
            val rendererAttaching = hostWants && !videoTrackPresent
            val rendererUnbound = rendererAttaching || (hostWants && videoTrackPresent && !rendererBound)
            val kind = HostConnectingVideoReason.classify(
                rendererUnbound,
                true,
                phaseConnected && roomReady,
                true,
                publicationPresent,
                subscribed,
                videoTrackPresent,
                rendererBound,
                firstFramePending,
                paused = hostNetworkPaused,
                cameraEnabled = hostWants || videoTrackPresent,
            )
            if (kind == HostConnectingVideoReason.Kind.NotWaiting ||
                kind == HostConnectingVideoReason.Kind.Paused ||
                kind == HostConnectingVideoReason.Kind.CameraOff ||
                kind == HostConnectingVideoReason.Kind.Sleeping ||
                kind == HostConnectingVideoReason.Kind.Offline
            ) {
                return@mapNotNull null
            }
            "guest=$label participant=true publication=$publicationPresent subscribed=$subscribed " +
                "track=$videoTrackPresent rendererBound=$rendererBound firstFrame=${rendererPool.hasFirstFrame(guestId)} " +
                "final=CONNECTING reason=${HostConnectingVideoReason.logLabel(kind)}"
        }.joinToString(",")
        if (log.isNotBlank() && log != lastConnectingVideoLog) {
            lastConnectingVideoLog = log
            Log.i("SysaLixMedia", "Connecting video reason=$log remotes=${current.remoteParticipants.size} grid=$isGrid focus=$focusedMemberId")
        }
    }

    /**
     * Host only: logs render details for wanted guests whose video is unhealthy or stalled;
     * unchanged lines are skipped.
     */
    private fun logHostRenderHealthIfNeeded(current: Room) {
        if (role != DeviceRole.HOST) return
        val now = System.currentTimeMillis()
        val log = current.remoteParticipants.values.mapNotNull { participant ->
            val guestId = participant.identity?.value ?: return@mapNotNull null
            if (guestId == hostIdentity || guestId == localIdentity) return@mapNotNull null
            val meta = guestMetaByIdentity[guestId]
            if (!hostWantsGuestVideo(guestId, meta?.first)) return@mapNotNull null
            val publications = participant.trackPublications.values.filter { it.kind == Track.Kind.VIDEO }
            val remotePub = publications.filterIsInstance<RemoteTrackPublication>()
            val subscribed = remotePub.any { it.subscribed == true }
            val trackPub = remotePub.firstOrNull { it.track != null && !it.muted } ?: remotePub.firstOrNull()
            val primaryVideo = primaryVideo(participant)
            val muted = primaryVideo == null &&
                publications.any { it.muted && it.track != null }
            val rendererBound = primaryVideo?.let { !rendererPool.isBindingStale(guestId, it) } == true
            val frameFlowStalled = primaryVideo?.let { rendererPool.isFrameFlowStalled(guestId, it, now) } == true
            val renderHealthy = primaryVideo?.let { rendererPool.isRenderHealthy(guestId, it, now) } == true
            if (renderHealthy && !frameFlowStalled) return@mapNotNull null
            val attempts = videoRecovery.attempts(guestId)
            val guestLabel = meta?.first ?: guestId
            "guest=$guestLabel participant=true pub=${publications.isNotEmpty()} subscribed=$subscribed " +
                "trackSid=${trackPub?.sid ?: "-"} trackObj=${primaryVideo?.let { System.identityHashCode(it) } ?: 0} " +
                "muted=$muted rendererId=${rendererPool.rendererIdentityHash(guestId)} " +
                "rendererBound=$rendererBound " +
                "surfaceAlive=${rendererPool.isSurfaceAlive(guestId)} " +
                "firstFrame=${rendererPool.hasFirstFrame(guestId)} " +
                "ageSinceBindMs=${rendererPool.ageSinceBindMs(guestId, now)} " +
                "lastFrameAgeMs=${rendererPool.lastFrameAgeMs(guestId, now)} " +
                "recovery=$attempts"
        }.joinToString(" | ")
        if (log.isNotBlank() && log != lastRenderHealthLog) {
            lastRenderHealthLog = log
            Log.i("SysaLixMedia", "hostRenderHealth $log")
        }
    }


    /**
     * Host only: logs per-guest audio state and wish in one line, skipped when unchanged.
     */
    private fun logHostAudioHealthIfNeeded(current: Room, reason: String) {
        if (role != DeviceRole.HOST) return
        // Muted when the network pause has no emergency exception, or when sleep mode blocks incoming audio.
        val speakerMuted = (hostNetworkPaused && emergencyMemberIds.isEmpty()) ||
            (sleepMode?.isSleeping == true && sleepMode?.incomingAudioAllowed(otherwiseAllow = true) == false)
        val rows = current.remoteParticipants.values.mapNotNull { participant ->
            val identity = participant.identity?.value ?: return@mapNotNull null
            if (identity == hostIdentity || identity == localIdentity) return@mapNotNull null
            val memberId = guestMetaByIdentity[identity]?.first
            val audioPubs = participant.trackPublications.values.filter { it.kind == Track.Kind.AUDIO }
            val remoteAudioPubs = audioPubs.filterIsInstance<RemoteTrackPublication>()
            val subscribed = remoteAudioPubs.any { it.subscribed }
            val hasAudioTrack = remoteAudioPubs.any { it.track != null }
            val muted = audioPubs.any { it.muted }
            val wanted = SysaLixMediaPolicy.hostShouldSubscribeGuestAudio(
                participantIdentity = identity,
                hostIdentity = hostIdentity,
                localIdentity = localIdentity,
                guestMemberId = memberId,
                hostAudioMuted = _uiState.value.audioMutedByHostPolicy || !incomingAudioAllowed,
                emergencyMemberIds = emergencyMemberIds,
                guestIsPublishingAudio = audioPubs.isNotEmpty(),
                isGrid = isGrid,
                focusedMemberId = focusedMemberId,
                hostNetworkPaused = hostNetworkPaused,
                hostDeviceSleeping = hostSleepingForBandwidth(),
            )
            "participant=${memberId ?: identity} audioPub=${audioPubs.isNotEmpty()} subscribed=$subscribed track=$hasAudioTrack muted=$muted wantedAudio=$wanted emergencyTargeted=${memberId != null && memberId in emergencyMemberIds} speakerMuted=$speakerMuted"
        }
        val summary = "reason=$reason ${rows.joinToString(" | ")}"
        if (summary == lastHostAudioHealthLog) return
        lastHostAudioHealthLog = summary
        Log.i("SysaLixMedia", "hostAudioHealth $summary")
    }

    /**
     * Guest only: logs host audio state, local audio state, and private-focus visibility.
     */
    private fun logGuestAudioHealthIfNeeded(current: Room, reason: String) {
        if (role != DeviceRole.GUEST) return
        val host = current.remoteParticipants.values.firstOrNull { it.identity?.value == hostIdentity }
        val identity = host?.identity?.value ?: hostIdentity ?: "host"
        val audioPubs = host?.trackPublications?.values?.filter { it.kind == Track.Kind.AUDIO }.orEmpty()
        val remoteAudioPubs = audioPubs.filterIsInstance<RemoteTrackPublication>()
        val subscribed = remoteAudioPubs.any { it.subscribed }
        val hasAudioTrack = remoteAudioPubs.any { it.track != null }
        val muted = audioPubs.any { it.muted }
        val wanted = SysaLixMediaPolicy.guestShouldSubscribeHostAudio(
            participantIdentity = identity,
            hostIdentity = hostIdentity,
            localIdentity = localIdentity,
            isGrid = isGrid,
            focusedMemberId = focusedMemberId,
            selfMemberId = memberId,
            incomingAudioAllowed = incomingAudioAllowed,
            hostNetworkPaused = hostNetworkPaused,
            hostEmergencyAudioOverride = hostEmergencyAudioOverride,
        )
        val summary = "audio participant=$identity role=GUEST mode=${if (isGrid) "GRID" else "FOCUS"} emergency=$hostEmergencyAudioOverride wanted=$wanted pub=${audioPubs.isNotEmpty()} subscribed=$subscribed track=$hasAudioTrack muted=$muted speakerMuted=${AudioOffPolicy.guestSpeakerMuted(incomingAudioAllowed)} reason=$reason privateFocus=$focusedMemberId"
        // Shares its dedupe field with the host variant; a device runs only one of the two for its
        // role.
        if (summary == lastHostAudioHealthLog) return
        lastHostAudioHealthLog = summary
        Log.i("SysaLixMedia", summary)
        Log.i("SysaLixMedia", "localAudio desired=${_uiState.value.localMicDesired} actual=${_uiState.value.canPublishAudio} audioOff=${!incomingAudioAllowed} emergencyOverride=$hostEmergencyMicOverride")
        val focusedPeer = focusedMemberId
        val guestMemberId = memberId
        // Visible when in focus mode on a member other than this guest.
        val focusVisible = !isGrid && !focusedPeer.isNullOrBlank() && focusedMemberId != memberId
        Log.i("SysaLixMedia", "privateConversation focusedMember=$focusedPeer guest=$guestMemberId visible=$focusVisible source=media_state")
    }

    /**
     * Host only; skipped when unchanged.
     */
    private fun logLocalMicPublish(desired: Boolean, actual: Boolean, reason: String) {
        if (role != DeviceRole.HOST) return
        val summary = "publishAudio desired=$desired actual=$actual emergencyOverride=$hostEmergencyMicOverride reason=$reason"
        if (summary == lastLocalMicPublishLog) return
        lastLocalMicPublishLog = summary
        Log.i("SysaLixMedia", summary)
    }

    /**
     * Video summary for health snapshots, one line per participant. It is "room=null" without a
     * room, and null on a guest without a host identity or for other roles.
     */
    private fun buildHostGuestMediaSummary(): String? {
        val current = room ?: return "room=null"
        val now = System.currentTimeMillis()
        return when (role) {
            DeviceRole.HOST -> {
                current.remoteParticipants.values
                    .mapNotNull { participant ->
                        val id = participant.identity?.value ?: return@mapNotNull null
                        if (id == hostIdentity || id == localIdentity) return@mapNotNull null
                        val videoPubs = participant.trackPublications.values
                            .filter { it.kind == Track.Kind.VIDEO }
                        val remoteVideoPubs = videoPubs.filterIsInstance<RemoteTrackPublication>()
                        val track = primaryVideo(participant)
                        val bound = track != null && !rendererPool.isBindingStale(id, track)
                        val memberId = guestMetaByIdentity[id]?.first ?: "-"
                        "id=$id member=$memberId pubs=${videoPubs.size} sub=${remoteVideoPubs.any { it.subscribed }} track=${track != null} rendererBound=$bound lastFrameAgeMs=${if (track != null) rendererPool.lastFrameAgeMs(id, now) else 0L}"
                    }
                    .joinToString(separator = "\n")
                    .ifBlank { "no-remote-guests" }
            }
            DeviceRole.GUEST -> {
                val hostId = hostIdentity
                if (hostId.isNullOrBlank()) return null
                val host = current.remoteParticipants.values.firstOrNull { it.identity?.value == hostId }
                val videoPubs = host?.trackPublications?.values
                    ?.filter { it.kind == Track.Kind.VIDEO }
                    .orEmpty()
                val remoteVideoPubs = videoPubs.filterIsInstance<RemoteTrackPublication>()
                val track = host?.let { primaryVideo(it) }
                "id=$hostId pubs=${videoPubs.size} sub=${remoteVideoPubs.any { it.subscribed }} track=${track != null} wanted=${guestWantsHostVideo(hostId)} rendererBound=${track != null && guestDirectVideoHealth.isRendererBound(hostId, track)} lastFrameAgeMs=${if (track != null) guestDirectVideoHealth.lastFrameAgeMs(hostId, now) else 0L}"
            }
            else -> null
        }
    }

    /**
     * Clears the recovery trackers for the role and arms the watchdogs for the generation; only
     * host and guest roles are watched.
     */
    private fun armSessionWatchdogs(generation: Long) {
        if (role == DeviceRole.HOST) {
            videoRecovery.clear()
            hostLocalRecovery.clear()
        }
        if (role == DeviceRole.GUEST) {
            guestVideoRecovery.clear()
        }
        val shouldWatch = role == DeviceRole.HOST || role == DeviceRole.GUEST
        sessionWatchdogs.arm(generation, shouldWatch)
    }

    /**
     * Host only: republishes camera or microphone when wanted but not live; skipped during an SDK
     * reconnect.
     */
    private fun recoverHostLocalPublications(current: Room, now: Long) {
        if (role != DeviceRole.HOST) return
        if (!sessionActive) return
        if (sdkReconnectInProgress) return
        val sleepingForBandwidth = hostSleepingForBandwidth()
        val pausedLocal = devicePaused || hostNetworkPaused
        val micForcedOff = audioDiagnostics.state.value.localMicForcedOff
        // The camera is wanted unless sleeping, paused, not permitted, or turned off locally.
        val shouldCamera = !sleepingForBandwidth &&
            !pausedLocal &&
            _uiState.value.canPublishVideo &&
            lastLocalCameraOn != false
        // The mic is wanted unless sleeping or forced off by diagnostics; the emergency override
        // wins over pause and local intent.
        val shouldMic = !sleepingForBandwidth &&
            !micForcedOff &&
            (hostEmergencyMicOverride || (!pausedLocal && _uiState.value.canPublishAudio && lastLocalAudioOn != false))
        considerLocalRepublish(
            current = current,
            medium = HostLocalPublicationRecovery.Medium.CAMERA,
            wanted = shouldCamera,
            published = localCaptureLive(current, Track.Kind.VIDEO),
            nowMs = now,
        )
        considerLocalRepublish(
            current = current,
            medium = HostLocalPublicationRecovery.Medium.MICROPHONE,
            wanted = shouldMic,
            published = localCaptureLive(current, Track.Kind.AUDIO),
            nowMs = now,
        )
    }

    /**
     * A medium is live when an unmuted publication of that kind has a track.
     */
    private fun localCaptureLive(current: Room, kind: Track.Kind): Boolean =
        current.localParticipant.trackPublications.values.any { publication ->
            publication.kind == kind && publication.track != null && !publication.muted
        }

    /**
     * Republishes by cycling the medium off and on when the recovery tracker allows it.
     */
    private fun considerLocalRepublish(
        current: Room,
        medium: HostLocalPublicationRecovery.Medium,
        wanted: Boolean,
        published: Boolean,
        nowMs: Long,
    ) {
        // The tracker limits how often each medium is cycled.
        if (!hostLocalRecovery.shouldRepublish(medium, wanted, published, nowMs)) return
        val attempt = hostLocalRecovery.recordAttempt(medium, nowMs)
        Log.i("SysaLixMedia", "hostLocalRecovery medium=$medium attempt=$attempt republish=true")
        // Cycle the medium off and on in the controller scope, dropping out as soon
        // as the room or session has changed.
        scope.launch {
            // Checked again in the coroutine and after the off step, so a changed room or ended
            // session stops the cycle.
            if (room !== current || !sessionActive || role != DeviceRole.HOST) return@launch
            val isCamera = medium == HostLocalPublicationRecovery.Medium.CAMERA
            runCatching {
                if (isCamera) current.localParticipant.setCameraEnabled(false)
                else current.localParticipant.setMicrophoneEnabled(false)
            }
            if (room !== current || !sessionActive) return@launch
            runCatching {
                if (isCamera) current.localParticipant.setCameraEnabled(true)
                else current.localParticipant.setMicrophoneEnabled(true)
            }
        }
    }

    // Guest-side reconciliation of the host video tile. Tracks whether a frame
    // stall is explained by the SFU pausing the same track that was active before,
    // lets GuestHostMediaRecovery decide the action and applies it within the
    // attempt budget of guestVideoRecovery.
    private fun runGuestHostMediaRecovery(current: Room, generation: Long, nowMs: Long) {
        // Fallback key for when the host identity is unknown.
        val identity = hostIdentity?.takeIf { it.isNotBlank() } ?: "host"
        // Replenish the attempt budget once the cooldown has elapsed so a later
        // recurrence can still recover.
        guestVideoRecovery.replenishIfCooldownElapsed(identity, nowMs, 60_000L)

        val snapshot = guestHostVideoSnapshot(current)
        val participant = current.remoteParticipants.values.firstOrNull { it.identity?.value == hostIdentity }
        val primary = participant?.let { primaryVideo(it) }
        // Remembers the track whenever it is seen ACTIVE.
        if (primary != null && primary.streamState == Track.StreamState.ACTIVE) guestHostTrackSeenActive = primary
        val frameStalled = primary != null &&
            guestDirectVideoHealth.isFrameFlowStalled(identity, primary, nowMs)
        // SFU pause proxy: the same track that was ACTIVE is now PAUSED.
        val primaryPaused = primary?.streamState == Track.StreamState.PAUSED
        val sameTrackAsActive = primary != null && primary === guestHostTrackSeenActive
        val pausedOnSameTrack = sameTrackAsActive && primaryPaused
        if (frameStalled && pausedOnSameTrack) {
            // The episode starts at the first paused stall and keeps that start time until it
            // ends.
            if (guestHostStreamPausedSinceMs == 0L) guestHostStreamPausedSinceMs = nowMs
        } else {
            // Any other state ends the episode and re-arms the one-time report.
            guestHostStreamPausedSinceMs = 0L
            guestHostStreamPausedReported = false
        }
        val suppressedBySfu = frameStalled && GuestHostMediaRecovery.stallSuppressedBySfuPause(
            streamPaused = primaryPaused,
            streamSeenActive = sameTrackAsActive,
            pausedSinceMs = guestHostStreamPausedSinceMs,
            nowMs = nowMs,
        )
        if (suppressedBySfu) {
            Log.i(
                "SysaLixMedia",
                "process=$processId session=$generation guestHostVideo stall skipped " +
                    "reason=sfu_stream_paused",
            )
        } else if (frameStalled && pausedOnSameTrack && !guestHostStreamPausedReported) {
            // The pause no longer suppresses the stall: report it once per episode.
            guestHostStreamPausedReported = true
            eventReporter.report(
                code = "MEDIA_HOST_STREAM_PAUSED_LONG",
                summary = "Host stream paused >30s; recovering",
                category = "media",
                severity = "WARNING",
            )
        }
        // Recycle/destructive decisions keyed off frame stall must not treat an
        // SFU pause as a stuck decoder.
        val frameStalledRecoverable = frameStalled && !suppressedBySfu
        // Policy picks one action from the wish, host presence, camera, pause, publication, track
        // and recoverable stall.
        val action = GuestHostMediaRecovery.decide(
            wantsHostVideo = guestWantsHostVideo(hostIdentity),
            hostParticipantPresent = snapshot.participantPresent,
            hostCameraEnabled = hostCameraEnabled,
            hostPaused = hostNetworkPaused,
            publicationPresent = snapshot.publicationPresent,
            trackAttached = snapshot.trackReady,
            framesStalled = frameStalledRecoverable,
        )
        when (action) {
            GuestHostMediaRecovery.Action.LEAVE_ALONE -> {
                // Clear the recovery budget so a future recurrence starts fresh.
                guestVideoRecovery.onHealthy(identity)
                // Re-check the host video subscription on every poll.
                ensureGuestHostVideoSubscription(current)
            }
            GuestHostMediaRecovery.Action.WAIT_FOR_HOST -> {
                // Desired but not available yet: don't force a repair or consume the
                // budget, just record the wait and log it when it takes unusually long.
                val firstMs = guestVideoRecovery.noteWaiting(identity, nowMs)
                // Logs only while the wait is unusually long and less than
                // GUEST_VIDEO_STUCK_LOG_INTERVAL_MS after the time noteWaiting returned, so a long
                // wait stops logging after that window.
                if (guestVideoRecovery.connectingUnusuallyLong(identity, nowMs) &&
                    nowMs - firstMs < GUEST_VIDEO_STUCK_LOG_INTERVAL_MS
                ) {
                    Log.i(
                        "SysaLixMedia",
                        "process=$processId session=$generation guestHostVideo waiting " +
                            "participant=${snapshot.participantPresent} publication=${snapshot.publicationPresent}",
                    )
                }
            }
            GuestHostMediaRecovery.Action.HEALTHY -> {
                snapshot.publicationSid?.let { resubscribeGate.noteStallCleared(it) }
                guestVideoRecovery.onHealthy(identity)
            }
            // Counts the wait, then either cycles a stalled attached publication or re-checks the
            // subscription.
            GuestHostMediaRecovery.Action.GATED_RESUBSCRIBE -> {
                guestVideoRecovery.noteWaiting(identity, nowMs)
                // Not yet time to reattach.
                if (!guestVideoRecovery.shouldReattach(identity, nowMs)) return
                val didRecover = if (frameStalledRecoverable) {
                    val attached = participant?.trackPublications?.values
                        ?.filterIsInstance<RemoteTrackPublication>()
                        ?.firstOrNull { it.kind == Track.Kind.VIDEO && it.track != null }
                    // No attached publication, or a gate refusal, means nothing was done.
                    attached != null && cycleAttachedStall(attached, identity, nowMs)
                } else {
                    ensureGuestHostVideoSubscription(current)
                    true
                }
                // Only a performed recovery uses up an attempt.
                if (!didRecover) return
                val attempts = guestVideoRecovery.recordAttempt(identity, nowMs)
                Log.i(
                    "SysaLixMedia",
                    "process=$processId session=$generation guestHostVideo recover " +
                        "attempt=$attempts stalled=$frameStalledRecoverable",
                )
            }
        }
    }

    // Forces a fresh decoder attach by unsubscribing then resubscribing an already-
    // bound host publication whose frames stalled. Gated per publication SID to
    // prevent a rebind storm. Returns true if a cycle was performed.
    private fun cycleAttachedStall(
        pub: RemoteTrackPublication,
        identity: String,
        nowMs: Long,
    ): Boolean {
        // The per-SID gate limits stall cycles.
        if (!resubscribeGate.shouldCycleAttachedStall(pub.sid, nowMs)) return false
        runCatching {
            pub.setSubscribed(false)
            pub.setSubscribed(true)
        }
        resubscribeGate.onAttachedStallCycled(pub.sid, nowMs)
        Log.i("SysaLixMedia", "resubscribe identity=$identity sid=${pub.sid} reason=stalled_frames_gate")
        return true
    }

    // Host-side video reconciliation. Rebuilds the tracks when a repair other than
    // a frame-flow cycle was run.
    private fun runHostVideoWatchdogPass(current: Room, generation: Long, nowMs: Long) {
        // Host watchdog pass. It checks each guest candidate, notes waits, logs long ones, and
        // repairs within the attempt budget; tiles are rebuilt if a non-stall repair ran.
        val candidates = hostVideoRepairCandidates(current)
        // Trackers for departed guests are dropped.
        videoRecovery.retainOnly(candidates.map { it.identity }.toSet())

        var repaired = false
        for (c in candidates) {
            if (!c.needsRepair) {
                videoRecovery.onHealthy(c.identity)
                continue
            }
            videoRecovery.noteWaiting(c.identity, nowMs)
            if (videoRecovery.connectingUnusuallyLong(c.identity, nowMs)) {
                Log.i(
                    "SysaLixConnection",
                    "process=$processId session=$generation guest=${c.identity} " +
                        "connecting_video stale attempts=${videoRecovery.attempts(c.identity)} " +
                        "reason=${c.reason}",
                )
            }
            // Not yet time to reattach this guest.
            if (!videoRecovery.shouldReattach(c.identity, nowMs)) continue
            val attempts = videoRecovery.recordAttempt(c.identity, nowMs)
            Log.i(
                "SysaLixMedia",
                "process=$processId session=$generation host video watchdog reattach " +
                    "guest=${c.identity} attempt=$attempts reason=${c.reason}",
            )
            repairGuestVideo(current, c, nowMs)
            // A frame-flow cycle needs no full track rebuild.
            if (c.reason != HostVideoRepairPolicy.Reason.STALLED_FRAME_FLOW) repaired = true
        }
        if (repaired) rebuildTracks(current)
    }

    // Applies the repair that the candidate's reason calls for to the guest's video.
    private fun repairGuestVideo(current: Room, candidate: HostVideoRepairCandidate, nowMs: Long) {
        // Absent guests are skipped.
        val participant = current.remoteParticipants.values
            .firstOrNull { it.identity?.value == candidate.identity } ?: return
        // Stalled frames: each attached video publication is cycled through the gate.
        if (candidate.reason == HostVideoRepairPolicy.Reason.STALLED_FRAME_FLOW) {
            participant.trackPublications.values
                .filterIsInstance<RemoteTrackPublication>()
                .filter { it.kind == Track.Kind.VIDEO && it.track != null }
                .forEach { cycleAttachedStall(it, candidate.identity, nowMs) }
            return
        }
        // Some reasons first resubscribe the guest's video.
        if (HostVideoRepairPolicy.repairUsesResubscribe(candidate.reason)) {
            ensureHostVideoSubscriptionsFor(participant, nowMs, null)
        }
        val track = primaryVideo(participant)
        // Force-resink reasons re-sink the current track; a track that has now appeared is
        // rebound.
        if (track != null && HostVideoRepairPolicy.repairUsesForceResink(candidate.reason)) {
            rendererPool.forceResink(
                candidate.identity,
                current,
                track,
                "repair_" + candidate.reason.name.lowercase(Locale.ROOT),
            )
        } else if (track != null && candidate.reason == HostVideoRepairPolicy.Reason.NO_USABLE_TRACK) {
            rendererPool.rebindIfPresent(candidate.identity, current, track, "repair_track_appeared")
        }
    }


    /**
     * Host only: classifies each guest's video for repair. A guest with no directory entry counts
     * as camera on, not paused and not sleeping.
     */
    private fun hostVideoRepairCandidates(room: Room): List<HostVideoRepairCandidate> {
        if (role != DeviceRole.HOST) return emptyList()
        val now = System.currentTimeMillis()
        return room.remoteParticipants.values.mapNotNull { participant ->
            val identity = participant.identity?.value ?: return@mapNotNull null
            if (identity.isBlank()) return@mapNotNull null
            // The host and this device itself are never repair candidates.
            if (!hostIdentity.isNullOrBlank() && identity == hostIdentity) return@mapNotNull null
            if (!localIdentity.isNullOrBlank() && identity == localIdentity) return@mapNotNull null

            val memberId = guestMetaByIdentity[identity]?.first
            val directory = guestRosterMediaByIdentity[identity]
            val video = primaryVideo(participant)
            val repairNeeded = video != null && rendererPool.needsFirstFrameRepair(identity, video, now)
            val frameStalled = video != null && rendererPool.isFrameFlowStalled(identity, video, now)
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

    /**
     * Heartbeat loop on IO while the session is active, waiting 25 s between rounds. Each round
     * checks permissions and network, sends a health snapshot, processes returned commands and
     * update offers, and records reachability.
     */
    private fun startHeartbeatLoop() {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch(Dispatchers.IO) {
            while (isActive && sessionActive) {
                reportPermissionEventsIfNeeded()
                noteNetworkState()
                val snapshot = collectHealthSnapshot()
                // A failed heartbeat marks the server unreachable and is checked for revoked
                // access.
                runCatching { repository.heartbeat(snapshot.toDto()) }
                    .onSuccess { response ->
                        noteServerReachable(true)
                        processPendingCommands(response.pendingCommands)
                        response.androidUpdate?.let { offer ->
                            appUpdater?.applyOffer(offer.toUpdateOffer())
                        }
                    }
                    .onFailure { error ->
                        noteServerReachable(false)
                        reportAccessFailure(error)
                    }
                delay(25_000)
            }
        }
    }

    /**
     * Collects the health snapshot and uses it to refresh the reconnect count, packet-loss
     * warnings and inbound video size.
     */
    private fun collectHealthSnapshot(): DeviceHealthSnapshot {
        val snapshot = healthCollector.collect(
            cameraEnabled = _uiState.value.canPublishVideo,
            audioEnabled = _uiState.value.canPublishAudio,
            paused = devicePaused,
            serverReachable = serverReachable,
            mediaConnected = _uiState.value.phase == ConnectionPhase.Connected,
            lastMediaConnectedAt = lastMediaConnectedAt,
            lastMediaDisconnectedAt = lastMediaDisconnectedAt,
            lastSuccessfulReconnectAt = lastSuccessfulReconnectAt,
            recentReconnectCount = mediaQuality.recentReconnectCount(),
            mediaConnectionQuality = mediaQuality.latest.connectionQuality,
            mediaRttMs = mediaQuality.latest.rttMs,
            mediaPacketLossPercent = mediaQuality.latest.packetLossPercent,
            mediaJitterMs = mediaQuality.latest.jitterMs,
            mediaInboundWidth = mediaQuality.latest.inboundVideoWidth,
            mediaInboundHeight = mediaQuality.latest.inboundVideoHeight,
            mediaInboundFps = mediaQuality.latest.inboundVideoFps,
            mediaInboundBitrateKbps = mediaQuality.latest.inboundBitrateKbps,
            mediaOutboundBitrateKbps = mediaQuality.latest.outboundBitrateKbps,
            mediaSubscriptionQuality = mediaQuality.latest.subscriptionQuality,
            mediaHealthLabel = SysaLixMediaQualityPolicy.mediaHealthLabel(
                mediaConnected = _uiState.value.phase == ConnectionPhase.Connected,
                connectionPhase = _uiState.value.phase.name,
                connectionQuality = mediaQuality.latest.connectionQuality,
            ).name,
            hostGuestMediaSummary = buildHostGuestMediaSummary(),
            localCameraPublished = room?.localParticipant?.trackPublications
                ?.values
                ?.any { it.kind == Track.Kind.VIDEO && it.track != null && !it.muted },
            kioskState = kioskPolicy?.state?.value,
            updateReport = appUpdater?.report?.value,
            processId = processId,
            sessionGeneration = reconnectGeneration,
            connectionPhase = _uiState.value.phase.name,
            connectionReason = _uiState.value.connectionReason.ifBlank { null },
            sleeping = sleepMode?.isSleeping,
        )
        // Keeps the previous count when the snapshot has none.
        recentReconnectCount = snapshot.recentReconnectCount ?: recentReconnectCount
        // Returns the new warned state and, on a transition, an event code.
        mediaQuality.packetLossTransitionEvent(packetLossWarned).let { (warned, eventType) ->
            packetLossWarned = warned
            if (eventType != null) {
                eventReporter.report(
                    code = eventType,
                    summary = "Elevated media packet loss",
                    category = "media",
                    severity = "WARN",
                    metadata = mapOf(
                        "packet_loss_percent" to (mediaQuality.latest.packetLossPercent?.toString() ?: ""),
                    ),
                )
            }
        }
        // Inbound size comes from the host tile on a guest or the first guest tile on a host.
        val primaryVideo = _uiState.value.hostVideo ?: _uiState.value.guestVideos.firstOrNull()
        val remote = primaryVideo?.videoTrack as? RemoteVideoTrack
        remote?.lastDimensions?.let { dimensions ->
            if (dimensions.width > 0 && dimensions.height > 0) {
                mediaQuality.onInboundVideoDimensions(dimensions.width, dimensions.height)
            }
        }
        return snapshot
    }

    /**
     * Only one batch runs at a time.
     */
    private suspend fun processPendingCommands(commands: List<DeviceCommandDto>) {
        commandMutex.withLock {
            commandProcessor.process(commands)
        }
    }


    // An incoming call that is still ringing wins over a pending call that is still ringing.
    private fun currentCallIdForActivation(): String? {
        val state = mediaStatePoller.state.value ?: return null
        // Call ids whose ringing has expired are ignored.
        val incomingId =
            state.incomingHostCall?.id?.takeIf { CallRingPolicy.stillRinging(state.incomingHostCall.expiresAt) }
        if (!incomingId.isNullOrBlank()) {
            return incomingId
        }
        val pending = state.pendingCallId
        if (pending != null && CallRingPolicy.stillRinging(state.pendingCallExpiresAt)) {
            return pending
        }
        return null
    }

    /**
     * The call id becomes a call_id JSON payload only when it is non-blank.
     */
    private fun PendingDeviceCommand.toCommandDto(): DeviceCommandDto =
        DeviceCommandDto(
            id = id,
            commandType = commandType,
            payload =
                callId
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { JsonObject(mapOf("call_id" to JsonPrimitive(it))) },
            createdAt = createdAt,
            expiresAt = expiresAt,
        )

    /**
     * Runs one backend command and returns its result fields; unknown types throw.
     */
    private suspend fun executeCommand(cmd: DeviceCommandDto): Map<String, String> {
        // Type matching trims whitespace and ignores case.
        return when (cmd.commandType.trim().uppercase()) {
            "RUN_DIAGNOSTICS" -> {
                // Diagnostics send a fresh heartbeat and return its fields, with unknown for
                // missing values.
                val health = collectHealthSnapshot()
                runCatching { repository.heartbeat(health.toDto()) }
                mapOf(
                    "action" to "run_diagnostics",
                    "connectivity" to (health.connectivity ?: "unknown"),
                    "wifi_connected" to (health.wifiConnected?.toString() ?: "unknown"),
                    "internet_available" to (health.internetAvailable?.toString() ?: "unknown"),
                    "server_reachable" to (health.serverReachable?.toString() ?: "unknown"),
                    "media_connected" to (health.mediaConnected?.toString() ?: "unknown"),
                    "camera_permission_denied" to (health.cameraPermissionDenied?.toString() ?: "unknown"),
                    "microphone_permission_denied" to (health.microphonePermissionDenied?.toString() ?: "unknown"),
                    "battery_optimisation_exempt" to (health.batteryOptimisationExempt?.toString() ?: "unknown"),
                    "phase" to _uiState.value.phase.name,
                )
            }

            "TEST_ALERT" -> {
                DiagnosticTonePlayer.playRemoteTestTone()
                mapOf("action" to "test_alert", "kind" to "remote_test")
            }

            "REFRESH_STATE" -> {
                // The heartbeat and the ok result follow whether or not the refresh succeeded.
                runCatching {
                    val state = repository.fetchMediaState()
                    withContext(Dispatchers.Main) { ingestCommandState(this@LiveKitSessionController, state) }
                }
                val health = collectHealthSnapshot()
                runCatching { repository.heartbeat(health.toDto()) }
                mapOf("action" to "refresh_state", "ok" to "true")
            }

            "RECONNECT_MEDIA" -> {
                // The retry runs on Main with the OPERATOR trigger; a refusal is reported as
                // skipped.
                val retried =
                    withContext(Dispatchers.Main) {
                        retryNow(SessionReconnectPolicy.RetryTrigger.OPERATOR)
                    }
                if (retried) {
                    mapOf("action" to "reconnect_media")
                } else {
                    mapOf("action" to "reconnect_media", "skipped" to "sdk_reconnect_or_inactive")
                }
            }

            "CALL_ANSWERED_ACTIVATE_MEDIA" -> {
                val payloadCallId = cmd.payloadCallId()
                // The activation policy compares the command's call id with the ringing call and
                // the command's age.
                val decision =
                    CallAnswerActivationPolicy.decide(
                        commandCallId = payloadCallId,
                        currentCallId = currentCallIdForActivation(),
                        createdAtEpochMs = CallRingPolicy.parseEpochMs(cmd.createdAt),
                        nowEpochMs = System.currentTimeMillis(),
                    )
                if (!decision.shouldActivate) {
                    Log.i(
                        "SysaLixCall",
                        "call=${payloadCallId ?: "?"} " +
                            "action=activate_answered_media ignored=${decision.reason}",
                    )
                    return mapOf(
                        "action" to "call_answered_activate_media",
                        "ignored" to decision.reason,
                    )
                }
                // This fetch is not wrapped, so a failure throws out of the command before media
                // is activated.
                val state = repository.fetchMediaState()
                val volume = activateAnsweredCallMedia(payloadCallId)
                // Ingest the fetched state on the main thread.
                withContext(Dispatchers.Main) { ingestCommandState(this@LiveKitSessionController, state) }
                mapOf(
                    "action" to "call_answered_activate_media",
                    "volume" to volume.toString(),
                )
            }

            else -> error("Unsupported command")
        }
    }


    /**
     * Marks media connected. It clears duplicate retries, records the time, and reports
     * MEDIA_CONNECTED only on the first connect since the last disconnect.
     */
    private fun markMediaConnected() {
        duplicateIdentityAttempts = 0
        duplicateRetryJob?.cancel()
        duplicateRetryJob = null
        lastMediaConnectedAt = Instant.now().toString()
        if (!mediaSessionConnected) {
            mediaSessionConnected = true
            eventReporter.report(
                "MEDIA_CONNECTED",
                "Media session connected",
                "media",
            )
        }
    }

    /**
     * Every disconnect is reported, unlike connects.
     */
    private fun markMediaDisconnected() {
        mediaSessionConnected = false
        lastMediaDisconnectedAt = Instant.now().toString()
        eventReporter.report(
            "MEDIA_DISCONNECTED",
            "Media session disconnected",
            "media",
            "WARNING",
        )
    }

    /**
     * Reports only changes that happen after the first result.
     */
    private fun noteServerReachable(reachable: Boolean) {
        val previous = serverReachable
        serverReachable = reachable
        if (previous == null || previous == reachable) {
            return
        }
        if (reachable) {
            eventReporter.report(
                "DJANGO_RESTORED",
                "Backend reachable again",
                "network",
            )
        } else {
            eventReporter.report(
                "DJANGO_UNREACHABLE",
                "Backend temporarily unreachable",
                "network",
                "WARNING",
            )
        }
    }

    /**
     * Records network availability from a health snapshot and reports changes after the first
     * check.
     */
    private fun noteNetworkState() {
        val snapshot = healthCollector.collect()
        // Available if internet is reported, or if connectivity is anything other than none.
        val available = snapshot.internetAvailable == true ||
            snapshot.connectivity != null && snapshot.connectivity != "none"
        val previous = networkAvailable
        networkAvailable = available
        if (previous == null) {
            return
        }
        if (previous && !available) {
            eventReporter.report(
                "NETWORK_LOST",
                "Network connectivity lost",
                "network",
                "WARNING",
            )
        } else if (!previous && available) {
            eventReporter.report(
                "NETWORK_RESTORED",
                "Network connectivity restored",
                "network",
            )
        }
    }

    /**
     * Reports each denial once and re-arms when permission returns.
     */
    private fun reportPermissionEventsIfNeeded() {
        val cameraGranted = healthCollector.hasCameraPermission()
        val micGranted = healthCollector.hasMicrophonePermission()
        if (!cameraGranted) {
            if (reportedCameraPermissionDenied.compareAndSet(false, true)) {
                eventReporter.report(
                    "PERMISSION_DENIED_CAMERA",
                    "Camera permission denied",
                    "permission",
                    "WARNING",
                )
            }
        } else {
            reportedCameraPermissionDenied.set(false)
        }
        if (!micGranted) {
            if (reportedMicPermissionDenied.compareAndSet(false, true)) {
                eventReporter.report(
                    "PERMISSION_DENIED_MICROPHONE",
                    "Microphone permission denied",
                    "permission",
                    "WARNING",
                )
            }
        } else {
            reportedMicPermissionDenied.set(false)
        }
    }

    /**
     * The poll applies snapshots through applyMediaState while the session is active; stale ones
     * only reconcile sleep, and errors go to access checking.
     */
    private fun startMediaStatePolling() {
        mediaPollJob?.cancel()
        mediaPollJob = mediaStatePoller.start(
            scope,
            { sessionActive },
            ::applyMediaState,
            ::reconcileSleepFromStaleSnapshot,
            ::reportAccessFailure,
        )
    }

    /**
     * One-off refresh through the same callbacks as the poll loop.
     */
    suspend fun refreshMediaState() {
        mediaStatePoller.refreshNow(
            ::applyMediaState,
            ::reconcileSleepFromStaleSnapshot,
            ::reportAccessFailure,
        )
    }

    internal fun ingestMediaState(state: MediaSessionState) {
        // Snapshots older than the applied one only trigger a sleep recompute.
        if (!mediaStatePoller.shouldApply(state, mediaStatePoller.state.value)) {
            reconcileSleepFromStaleSnapshot(state)
            return
        }
        mediaStatePoller.publish(state)
        applyMediaState(state)
    }

    /**
     * Policy decides whether a discarded snapshot still forces a sleep recompute.
     */
    private fun reconcileSleepFromStaleSnapshot(state: MediaSessionState) {
        if (!SleepMediaStateReconcile.mustRecomputeWhenSnapshotDiscarded()) return
        Log.i(
            "SysaLixSleep",
            "sleep sequencing discarded " +
                "generated_at=${state.generatedAtEpochMs} " +
                "applied=${mediaStatePoller.state.value?.generatedAtEpochMs ?: 0L} " +
                "payload_sleeping=${state.sleepSchedule?.sleeping} " +
                "payload_in_window=${state.sleepSchedule?.inWindow} " +
                "recomputing",
        )
        sleepMode?.recompute("stale_snapshot")
    }

    /**
     * A failure that revokes access during an active session tears it down.
     */
    private fun reportAccessFailure(error: Throwable) {
        accessMonitor.recordFailure(error)
        if (accessMonitor.isRevoked() && sessionActive) {
            scope.launch { teardownForRevocation() }
        }
    }

    /**
     * Applies a backend media snapshot. It covers commands, kiosk, update safety, view mode,
     * directory, pause, publishing and incoming audio, each resolved against newer local intents,
     * and then applies local publishing and reconciles on the scope.
     */
    private fun applyMediaState(state: MediaSessionState) {
        // Pending commands from the snapshot go through the same processor as heartbeat commands.
        if (state.pendingCommands.isNotEmpty()) {
            scope.launch {
                processPendingCommands(state.pendingCommands.map { it.toCommandDto() })
            }
        }
        state.kioskEnabled?.let { kioskPolicy?.applyConfigured(it) }
        // A connection attempt in progress also counts as busy for the update gate.
        val currentPhase = _uiState.value.phase
        // Tells the update safety gate whether an emergency or a call is under way, together with
        // the connecting state noted above.
        appUpdater?.safety?.setMedia(
            state.hostEmergencyIncomingAudioOverride || state.emergencyActive ||
                state.hostEmergencyTransmission?.isActive == true ||
                state.hostEmergencyCall?.isPending == true ||
                state.incomingHostEmergencyCall?.isPending == true,
            state.incomingHostCall != null || !state.pendingCallId.isNullOrBlank(),
            currentPhase == ConnectionPhase.Connecting || currentPhase == ConnectionPhase.Reconnecting
        )
        // Guests take view mode from the snapshot; the host keeps its own.
        if (role != DeviceRole.HOST) {
            focusedMemberId = state.focusedMemberId
            isGrid = state.isGrid || state.mode != SessionMode.FOCUS
        }
        // A missing host identity keeps the known one.
        hostIdentity = state.hostIdentity ?: hostIdentity
        if (role == DeviceRole.HOST) {
            // The host merges snapshot guests into its directory; a guest replaces its directory.
            guestMetaByIdentity = HostGuestMediaFlagMerge.mergeIdentityMeta(guestMetaByIdentity, state.guests)
            guestRosterMediaByIdentity = HostGuestMediaFlagMerge.mergeRosterCameraFlags(guestRosterMediaByIdentity, state.guests)
        } else {
            guestMetaByIdentity = state.guests.associateBy({ it.identity }, { it.memberId to it.displayName })
        }
        emergencyMemberIds = state.emergencyMemberIds.toSet()
        guestEmergencyActive = role == DeviceRole.GUEST && state.emergencyActive

        val policyAt = state.generatedAtEpochMs
        // For example, a local pause at 10_000 and a snapshot generated at 9_500 keeps the local
        // pause; a snapshot at 10_200 wins.
        val userOptimisticPause = LocalMediaIntentWatermark.shouldHold(policyAt, lastLocalPauseAtMs)
        val userOptimisticAudio = LocalMediaIntentWatermark.shouldHold(policyAt, lastLocalAudioAtMs)
        val audioIncomingHeld = hostAudioReceiveHold.isHolding()
        // The watermark resolves first and the hold second; the result becomes the stored
        // selection.
        val hostAudioIncomingFromSnapshot = resolveGuestHostAudioReceive(
            LocalMediaIntentWatermark.resolved(
                snapshotValue = state.hostAudioIncomingEnabled,
                localValue = lastHostAudioIncomingEnabled,
                snapshotGeneratedAtMs = policyAt,
                localIntentAtMs = lastHostAudioIncomingAtMs
            )
        )
        val hostVideoIncomingFromSnapshot = resolveGuestHostVideoReceive(
            LocalMediaIntentWatermark.resolved(
                snapshotValue = state.hostVideoIncomingEnabled,
                localValue = lastHostVideoIncomingEnabled,
                snapshotGeneratedAtMs = policyAt,
                localIntentAtMs = lastHostVideoIncomingAtMs
            )
        )
        lastHostAudioIncomingEnabled = hostAudioIncomingFromSnapshot
        lastHostVideoIncomingEnabled = hostVideoIncomingFromSnapshot
        // Incoming audio follows local intent while a hold is active or the audio selection is
        // newer than the snapshot.
        val audioIncomingUserOptimistic =
            audioIncomingHeld || LocalMediaIntentWatermark.shouldHold(policyAt, lastHostAudioIncomingAtMs)
        // With no newer local pause, pause state comes from the snapshot: the host's own for a
        // host, the host's pause for a guest.
        if (!userOptimisticPause) {
            hostNetworkPaused = when (role) {
                DeviceRole.HOST -> state.paused
                DeviceRole.GUEST -> state.hostPaused
                else -> false
            }
            devicePaused = state.paused
        } else {
            // A newer local pause wins; a guest keeps its previous host pause.
            lastLocalPaused?.let {
                devicePaused = it
                if (role == DeviceRole.HOST) hostNetworkPaused = it
            }
        }
        // Only guests get the emergency audio override.
        hostEmergencyAudioOverride = role == DeviceRole.GUEST && state.hostEmergencyIncomingAudioOverride
        // A host's camera also turns on for an emergency video override.
        val rawCameraEnabled = when (role) {
            DeviceRole.HOST -> state.cameraEnabled || state.emergencyVideoOverrideActive
            DeviceRole.GUEST -> state.cameraEnabled
            else -> false
        }
        val cameraEnabled = LocalMediaIntentWatermark.resolved(
            snapshotValue = rawCameraEnabled,
            localValue = lastLocalCameraOn,
            snapshotGeneratedAtMs = policyAt,
            localIntentAtMs = lastLocalCameraAtMs
        )
        val rawMicrophoneEnabled = when (role) {
            DeviceRole.HOST, DeviceRole.GUEST -> state.microphoneEnabled
            else -> false
        }
        // The mic resolves against local intent and is off while paused.
        val microphoneEnabled = LocalMediaIntentWatermark.resolved(
            snapshotValue = rawMicrophoneEnabled,
            localValue = lastLocalAudioOn,
            snapshotGeneratedAtMs = policyAt,
            localIntentAtMs = lastLocalAudioAtMs
        ) && !devicePaused
        // The policy combines the wish, the pause and an emergency override; only the host camera
        // has such an override.
        val wantCameraPublish = SysaLixMediaPolicy.shouldPublishLocalMedia(
            otherwiseAllowed = cameraEnabled,
            hostNetworkPaused = hostNetworkPaused,
            emergencyPublishOverride = role == DeviceRole.HOST && state.emergencyVideoOverrideActive
        )
        val wantMicPublish = SysaLixMediaPolicy.shouldPublishLocalMedia(
            otherwiseAllowed = microphoneEnabled,
            hostNetworkPaused = hostNetworkPaused,
            emergencyPublishOverride = false
        )

        // The sleep schedule and emergency state are updated before sleep gates the publish
        // decisions.
        sleepMode?.applySchedule(state.sleepSchedule, reason = "media_state")
        sleepMode?.setEmergencyActive(
            when (role) {
                DeviceRole.HOST -> state.hostEmergencyTransmission != null
                DeviceRole.GUEST -> state.hostEmergencyIncomingAudioOverride
                else -> false
            }
        )
        val shouldPublishCamera = sleepMode?.publishCameraAllowed(wantCameraPublish) ?: wantCameraPublish
        val shouldPublishMic = sleepMode?.publishMicAllowed(wantMicPublish) ?: wantMicPublish
        val requestedIncomingAudio = if (userOptimisticAudio || audioIncomingUserOptimistic) {
            // A fresh local intent or an active hold: derive incoming audio from local intent
            // instead of the snapshot's effective value.
            LocalIncomingAudioIntent.allowed(
                roleIsGuest = role == DeviceRole.GUEST,
                audioOn = if (userOptimisticAudio) lastLocalAudioOn ?: state.microphoneEnabled else state.microphoneEnabled,
                devicePaused = devicePaused,
                hostAudioIncomingEnabled = hostAudioIncomingFromSnapshot,
                hostNetworkPaused = hostNetworkPaused,
                hostEmergencyAudioOverride = hostEmergencyAudioOverride
            )
        } else {
            // Otherwise the snapshot's effective value is used, muted during a host pause unless
            // an emergency override applies.
            if (hostNetworkPaused && !hostEmergencyAudioOverride) false else state.audioIncomingEffective
        }
        incomingAudioAllowed = sleepMode?.incomingAudioAllowed(requestedIncomingAudio) ?: requestedIncomingAudio
        // A newer local pause keeps remoteVideoAllowed.
        if (!userOptimisticPause) remoteVideoAllowed = state.remoteVideoAllowed
        // Kept to detect the host camera turning on.
        val previousHostCameraEnabled = hostCameraEnabled
        hostCameraEnabled = when (role) {
            DeviceRole.GUEST -> GuestHostCameraRecovery.hostCameraFromBackend(state.hostCameraEnabled)
            else -> hostCameraEnabled
        }
        // The UI gets the resolved selections and host policy flags; a host keeps its own view
        // mode.
        _uiState.update { ui ->
            ui.copy(
                hostCameraEnabled = hostCameraEnabled,
                hostVideoIncomingEnabled = hostVideoIncomingFromSnapshot,
                audioMutedByHostPolicy = state.audioMuted,
                videoDisabledByHostPolicy = state.videoDisabled,
                focusedMemberId = if (role == DeviceRole.HOST) focusedMemberId else state.focusedMemberId,
                isGrid = if (role == DeviceRole.HOST) isGrid else state.isGrid || state.mode != SessionMode.FOCUS,
                hostIdentity = hostIdentity
            )
        }
        // Everything in this block runs later on the scope. The publish decisions are the locals
        // computed above, but role, room, hostEmergencyMicOverride and the diagnostics forced-off
        // flag are read only when the coroutine actually runs.
        scope.launch {
            val audioDiagForced = audioDiagnostics.state.value.localMicForcedOff
            // The diagnostics forced-off always wins; an emergency mic override enables the
            // microphone regardless of the publish policy.
            val wantMicrophoneEnabled = !audioDiagForced &&
                (hostEmergencyMicOverride || shouldPublishMic)
            // Camera first, then mic, each returning whether the SDK accepted the call.
            val cameraApplied = setLocalCameraEnabled(shouldPublishCamera)
            val microphoneApplied = setLocalMicrophoneEnabled(wantMicrophoneEnabled)
            // The UI reflects what the device actually applied, not just what was requested.
            _uiState.update { ui ->
                ui.copy(
                    canPublishVideo = MediaSideEffectHonesty.accepted(
                        ui.canPublishVideo, shouldPublishCamera, cameraApplied
                    ),
                    canPublishAudio = MediaSideEffectHonesty.accepted(
                        ui.canPublishAudio,
                        shouldPublishMic,
                        microphoneApplied || hostEmergencyMicOverride
                    )
                )
            }
            // Guest: recovery check and audio reconcile. Host: re-point guest video.
            room?.let {
                if (role == DeviceRole.GUEST) {
                    recoverGuestHostVideo(it, previousHostCameraEnabled)
                    reconcileAudioPolicy(reason = "guest_media_state")
                } else {
                    reattachWantedVideo(it)
                }
            }
        }
    }
    // ── Audio path diagnostics ───────────────────────────────
    fun dumpAudioPath(label: String) {
        // Logs the current audio path under a label.
        audioDiagnostics.dumpNow(room, localIdentity, hostIdentity, role.name, label, appContext)
    }
    /**
     * Diagnostic audio controls; each logs the path after its change.
     */
    fun diagSetRemotePlaybackMuted(muted: Boolean) {
        audioDiagnostics.setRemotePlaybackMuted(room, muted)
        dumpAudioPath(if (muted) "remotePlaybackMuted" else "remotePlaybackUnmuted")
    }
    fun diagSelectSpeaker() {
        audioDiagnostics.selectSpeaker(room)
        dumpAudioPath("routeSpeaker")
    }
    fun diagSelectEarpiece() {
        audioDiagnostics.selectEarpiece(room)
        dumpAudioPath("routeEarpiece")
    }
    fun diagSelectHeadset() {
        audioDiagnostics.selectBluetoothOrHeadset(room)
        dumpAudioPath("routeHeadset")
    }

    /**
     * Forced-off overrides the desired mic, and audioDiagnostics applies it through
     * setLocalMicrophoneEnabled.
     */
    suspend fun diagSetLocalMicForcedOff(forcedOff: Boolean) {
        val desired = _uiState.value.localMicDesired
        audioDiagnostics.setLocalMicForcedOff(
            forcedOff,
            desired,
        ) { enabled -> setLocalMicrophoneEnabled(enabled) }
        dumpAudioPath(if (forcedOff) "localMicForcedOff" else "localMicRestored")
    }

    fun localIdentityOrNull(): String? = localIdentity

    fun hostIdentityOrNull(): String? = hostIdentity

    private fun rethrow(thrown: Throwable): Nothing {
        throw thrown
    }

    /**
     * Host tile state used by guest recovery and logs.
     */
    private data class GuestHostVideoSnapshot(
        val participantPresent: Boolean,
        val publicationPresent: Boolean,
        val publicationSid: String?,
        val subscribed: Boolean,
        val trackReady: Boolean,
    )

    /**
     * Per-guest repair decision and its reason.
     */
    private data class HostVideoRepairCandidate(
        val identity: String,
        val needsRepair: Boolean,
        val reason: HostVideoRepairPolicy.Reason,
    )
}
