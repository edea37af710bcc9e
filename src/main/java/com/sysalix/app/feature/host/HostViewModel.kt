/*
 * Drives the host screen: it loads the device profile, starts the session service and the LiveKit
 * host session, then polls the host-guests roster every two seconds and folds each snapshot into a
 * single HostUiState flow that the screen observes. User actions such as focus and grid switches,
 * calls, camera, audio and pause change that state optimistically and call the repository, mostly
 * under actionMutex so they run one after another. Emergency push-to-talk keeps its own state
 * machine, whose asynchronous start and stop steps share emergencyMutex and a generation counter
 * so that results from an older press are dropped. Coroutine jobs for polling, tickers, call
 * expiry, lease refresh and sleep boundaries are each cancelled before being relaunched, and all
 * of them are cancelled in onCleared.
 */
package com.sysalix.app.feature.host

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.sysalix.app.SysaLixApp
import com.sysalix.app.core.ui.UserFacingErrors
import com.sysalix.app.data.api.ApiException
import com.sysalix.app.devicehealth.DeviceEventReporter
import com.sysalix.app.domain.model.DeviceRole
import com.sysalix.app.domain.model.EmergencyItem
import com.sysalix.app.domain.model.GuestTile
import com.sysalix.app.domain.model.OutboundHostCall
import com.sysalix.app.domain.model.PendingCall
import com.sysalix.app.domain.model.SessionMode
import com.sysalix.app.feature.common.TimedMediaCountdown
import com.sysalix.app.kiosk.KioskStatusUi
import com.sysalix.app.kiosk.KioskTransitionResult
import com.sysalix.app.media.audio.CallActionStatus
import com.sysalix.app.media.audio.CallRingPolicy
import com.sysalix.app.media.audio.HostAlertPlayer
import com.sysalix.app.media.audio.HostAlertPolicy
import com.sysalix.app.media.livekit.ConnectionPhase
import com.sysalix.app.media.livekit.HostGuestDirectoryEntry
import com.sysalix.app.media.livekit.MediaUiState
import com.sysalix.app.media.livekit.RemoteVideoRendererPool
import com.sysalix.app.media.livekit.RemoteVideoSlot
import com.sysalix.app.media.sleep.GuestSleepChrome
import com.sysalix.app.service.SysaLixSessionService
import com.sysalix.app.ui.components.AdvancedSettingsUnlockUi
import com.sysalix.app.ui.components.StatusBannerPolicy
import com.sysalix.app.ui.components.VolumeStreamPolicy
import io.livekit.android.room.Room
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Extends AndroidViewModel so it can reach the AudioManager through the Application; its
 * collaborators come from SysaLixApp.get() and are not created here.
 */
class HostViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Repositories, the LiveKit controller, the access monitor and the sleep coordinator are taken
     * from the app object, so onCleared has to stop the LiveKit session and the session service
     * explicitly.
     */
    private val app = SysaLixApp.get()
    private val deviceRepository = app.deviceRepository
    private val repository = app.repository
    private val liveKit = app.liveKitController
    private val accessMonitor = app.accessMonitor
    private val sleepMode = app.sleepMode
    /**
     * Public so the screen can reach the player; syncAlerts drives it from the ringing call count
     * and the active emergency count, and onCleared and a revoked-access poll stop it.
     */
    val alerts = HostAlertPlayer()
    /**
     * Bound to viewModelScope; used for mode-switch events, push-to-talk events and failed-action
     * events.
     */
    private val eventReporter = DeviceEventReporter(repository, viewModelScope)
    /**
     * Used only for STREAM_VOICE_CALL, both to seed the volume fields and in setVolume.
     */
    private val audioManager = application.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // Local volume is seeded from the voice-call stream.
    internal val _ui = MutableStateFlow(
        HostUiState(
            volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL),
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
        ),
    )
    /**
     * Read-only view for the screen; all writes go through _ui, which is internal so code
     * elsewhere in the module that receives this ViewModel can also write it.
     */
    val ui: StateFlow<HostUiState> = _ui.asStateFlow()

    /** Serializes guarded host actions so they cannot overlap. */
    private val actionMutex = Mutex()

    /**
     * Held by the asynchronous halves of pressHoldEmergency and stopEmergencyInternal, so a start
     * and a stop never interleave their mic and server calls.
     */
    private val emergencyMutex = Mutex()
    /**
     * Push-to-talk state, starting Idle at generation 0 and replaced as a whole through
     * HostEmergencyPtt transitions such as beginPress, activateIfCurrent, beginStop, finishStop
     * and failToIdle.
     */
    private var emergencySession: HostEmergencyPtt.Session =
        HostEmergencyPtt.Session(0L, HostEmergencyPtt.Phase.Idle)
    /**
     * True from an accepted press until release, cancel or a start failure; it is checked together
     * with the session phase so that a release during the server round trip causes the start to be
     * discarded.
     */
    private var emergencyFingerDown: Boolean = false
    /**
     * Lease refresh loop for the live transmission; every stop cancels it and sets it to null.
     */
    private var emergencyLeaseJob: Job? = null
    /**
     * Highest generation handed out so far; each accepted press takes this value plus one, so the
     * first press gets 1.
     */
    private var emergencyGeneration: Long = 0L

    /**
     * Roster poll loop created by startPolling.
     */
    private var pollJob: Job? = null
    private var pauseTickJob: Job? = null
    private var mediaOffTickJob: Job? = null
    /**
     * Collector of liveKit.mediaSessionState, restarted together with pollJob.
     */
    private var mediaStateJob: Job? = null
    /** Monotonic counter incremented for each host-guests fetch; stale responses are discarded. */
    private var guestsRosterSeq: Long = 0L

    /** Host guest snapshots carry [HostGuestsSnapshot.generatedAtEpochMs]; drop older polls that finish out of order. */
    private var appliedRosterGeneratedAt: Long = 0L

    /**
     * Last presence text written to the log; an identical text is skipped so the two-second poll
     * does not repeat it.
     */
    private var lastGuestPresenceLog: String? = null
    /**
     * Raised for every local focus or grid request through HostLayoutContinuity.nextIntent, so
     * server responses that belong to older requests can be recognised and ignored.
     */
    private var layoutGeneration = 0L
    /**
     * The latest optimistic layout request; each poll passes it to HostLayoutContinuity.reconcile
     * and drops it once reconcile returns clearPending.
     */
    private var pendingLayout: HostLayoutContinuity.Intent? = null
    /**
     * Member id already sent to hostFocus for the single-guest case, so the poll asks only once
     * per guest; it is reset when the roster does not hold exactly one guest or when the request
     * fails.
     */
    private var singleGuestFocusRequested: String? = null

    /**
     * One-shot job that wakes at the nearest call expiry; armCallExpiry replaces it.
     */
    private var callExpiryJob: Job? = null

    /**
     * One-shot job that reapplies the guest sleep chrome at the next sleep boundary;
     * armGuestSleepBoundary replaces it.
     */
    private var guestSleepBoundaryJob: Job? = null

    /**
     * Three coroutines start together: the profile load followed by the session start, the
     * sleep-mode collector and the LiveKit media collector.
     */
    init {
        // Fetch the host profile (falling back to the cached copy), seed the UI state from it,
        // then start the session service, the LiveKit session and polling.
        viewModelScope.launch {
            // A failed fetch falls back to the cached profile; when both are null, the UI keeps
            // its defaults and the session still starts.
            val profile = runCatching { deviceRepository.fetchProfile() }
                .getOrNull()
                ?: deviceRepository.cachedProfile()
            // runCatching also catches the cancellation of a cleared screen, which must end here.
            ensureActive()
            if (profile != null) {
                // Kiosk and update policies take the profile before the UI copy is made, the same
                // pair of steps that retryMedia repeats.
                app.kioskPolicy.applyProfile(profile)
                app.appUpdater.applyOffer(profile.androidUpdate)
                // The remaining seconds coalesce the server's remaining count with its
                // disabled-until timestamp, and the raw timestamps are stored as well so that
                // syncMediaOffTicker can keep counting from them.
                _ui.value = _ui.value.copy(
                    profile = profile,
                    publicId = profile.publicId,
                    cameraIntent = profile.cameraIntent,
                    audioIntent = profile.audioIntent,
                    cameraRemainingSeconds = TimedMediaCountdown.coalesceRemaining(
                        profile.cameraOffRemainingSeconds,
                        profile.cameraDisabledUntil,
                    ),
                    audioRemainingSeconds = TimedMediaCountdown.coalesceRemaining(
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
                // Both tickers read _ui to decide whether to run, so they are started only after
                // the profile's pause and media-off values are in the state.
                syncPauseTicker()
                syncMediaOffTicker()
            }
            // The session service, the role and the LiveKit session come after the profile step,
            // and polling is started last.
            SysaLixSessionService.start(app)
            app.sessionRole = DeviceRole.HOST
            liveKit.startSession(DeviceRole.HOST, liveKit.claimSessionOwner())
            startPolling()
        }

        // Follow the sleep-mode coordinator's state.
        viewModelScope.launch {
            // A StateFlow collector gets the current value at once, and the first launch suspends
            // while fetching. This can therefore run before the profile is applied.
            sleepMode.ui.collect(HostSleepCollector(this@HostViewModel))
        }

        // Follow the LiveKit media state.
        viewModelScope.launch {
            // Each LiveKit UI state value is handed to HostMediaCollector together with this
            // ViewModel.
            liveKit.uiState.collect(HostMediaCollector(this@HostViewModel))
        }
    }

    /**
     * Cancels before relaunching, so at most one poll loop and one media-session collector run at
     * a time.
     */
    private fun startPolling() {
        pollJob?.cancel()
        mediaStateJob?.cancel()
        // Each pass fetches the roster, drops out-of-order snapshots, then rebuilds guests,
        // layout, calls, emergency state and banner in one _ui update and pushes the results to
        // LiveKit, the alerts and the updater safety gate.
        pollJob = viewModelScope.launch {
            while (isActive) {
                runCatching {
                    // The sequence number is taken before the network call so that a slower, older
                    // fetch can be recognised when it returns after a newer one;
                    // reconcileHostCalls draws from the same counter.
                    val seq = ++guestsRosterSeq
                    val snapshot = repository.fetchHostGuests()
                    // Returning from runCatching skips the rest of this pass, but the two-second
                    // delay still follows.
                    if (!shouldApplyHostGuests(seq, snapshot.generatedAtEpochMs)) {
                        return@runCatching
                    }
                    // Disabled guests are removed before the sleep chrome is applied; applying it
                    // also re-arms the sleep-boundary job.
                    val guests = applyGuestSleepChrome(snapshot.guests.filter { it.isEnabled })
                    // Compares the previous guest list, read before _ui is replaced, with the new
                    // one to find guests whose video needs reattaching.
                    val wakeTargets = GuestWakeRecovery.guestsNeedingVideoAttach(_ui.value.guests, guests)
                    // Non-null only when exactly one enabled guest remains; it feeds the layout
                    // reconcile and the automatic focus request at the end of the pass.
                    val focused = guests.singleOrNull()
                    // While a press is Starting or Active, the locally held transmission wins over
                    // the snapshot's; in any other phase the value comes from
                    // HostEmergencyPtt.afterGesture(false, null).
                    val emergencyNow = if (emergencySession.phase == HostEmergencyPtt.Phase.Active ||
                        emergencySession.phase == HostEmergencyPtt.Phase.Starting
                    ) {
                        _ui.value.emergencyTransmission ?: snapshot.hostEmergencyTransmission
                    } else {
                        HostEmergencyPtt.afterGesture(false, null)
                    }
                    // Live needs the finger still down on an Active session as well as an active
                    // transmission; a transmission that is active on the server does not make the
                    // UI live by itself.
                    val gesturePttActive = emergencySession.phase == HostEmergencyPtt.Phase.Active &&
                        emergencyFingerDown
                    val emergencyLive = emergencyNow?.isActive == true && gesturePttActive
                    // Merges the server's outbound call with the current banner and returns the
                    // outbound call to keep along with the banner that goes with it.
                    val (activeOutbound, outboundBanner) = HostCallUiPolicy.reconcileOutbound(
                        snapshot.outboundCall,
                        _ui.value.banner,
                    )
                    // Banner priority: the live emergency banner comes first; while Starting, a
                    // leftover live-emergency banner is removed; otherwise the outbound banner
                    // without any live-emergency text is used, or the current banner as
                    // retainWhenPollEmpty decides.
                    val statusBanner = if (emergencyLive) {
                        HostEmergencyPtt.liveBanner(emergencyNow!!)
                    } else if (emergencySession.phase == HostEmergencyPtt.Phase.Starting) {
                        val banner = _ui.value.banner
                        if (banner?.startsWith("LIVE \u2014 Emergency") == true) null else banner
                    } else {
                        // Emergency banners from the outbound path are filtered out here, so only
                        // the live branch above can show one.
                        KioskStatusUi.retainWhenPollEmpty(
                            outboundBanner?.takeIf { !it.startsWith("LIVE \u2014 Emergency") },
                            _ui.value.banner,
                        )
                    }
                    // Combines the pending local intent and its generation with the server's mode
                    // and focused member, and also passes the id of the single guest when there is
                    // one.
                    val layout = HostLayoutContinuity.reconcile(
                        pending = pendingLayout,
                        currentGeneration = layoutGeneration,
                        snapshotMode = snapshot.mode,
                        snapshotFocusedMemberId = snapshot.focusedMemberId,
                        onlyGuestMemberId = focused?.memberId,
                    )
                    // The pending intent is kept across polls until reconcile reports that it can
                    // be cleared.
                    if (layout.clearPending) pendingLayout = null
                    // Keeps only the calls that CallRingPolicy still treats as live; the same
                    // filter is applied to the stored calls when a poll fails.
                    val livePending = CallRingPolicy.livePending(snapshot.pendingCalls)
                    // Mode and focus are read before the update so that LiveKit is told about a
                    // layout change only when one actually happened.
                    val previousMode = _ui.value.mode
                    val previousFocus = _ui.value.focusedMemberId
                    // A single update writes every poll-derived field, so observers see them
                    // change together.
                    _ui.update { current ->
                        current.copy(
                            guests = guests,
                            mode = layout.mode,
                            focusedMemberId = layout.focusedMemberId,
                            pendingCalls = livePending,
                            emergencies = snapshot.emergencies,
                            emergencyTransmission = when (emergencySession.phase) {
                                // The transmission is kept only in Starting and Active, so a
                                // finished press leaves no transmission in the UI even if the
                                // server still reports one.
                                HostEmergencyPtt.Phase.Active,
                                HostEmergencyPtt.Phase.Starting,
                                -> emergencyNow
                                else -> null
                            },
                            emergencyLive = emergencyLive,
                            emergencyStarting = emergencySession.phase == HostEmergencyPtt.Phase.Starting,
                            emergencyScopeLabel = if (emergencyLive || emergencySession.phase ==
                                HostEmergencyPtt.Phase.Starting
                            ) {
                                // The scope label is built only while live or starting; with no
                                // transmission it is null.
                                emergencyNow?.let {
                                    HostEmergencyPtt.scopeLabel(it.scope, it.targetMemberName)
                                }
                            } else {
                                null
                            },
                            banner = statusBanner,
                            outboundCall = activeOutbound,
                        )
                    }
                    // Uses the new guest list with the current LiveKit media state; a line is
                    // written only when its text changes.
                    logGuestPresenceIfNeeded(guests, liveKit.uiState.value)
                    // On every applied poll LiveKit receives a directory entry for each enabled
                    // guest, holding identity, member id, name and the camera, pause and sleep
                    // flags.
                    liveKit.updateGuestDirectory(
                        guests.map { g ->
                            HostGuestDirectoryEntry(
                                identity = g.identity,
                                memberId = g.memberId,
                                displayName = g.displayName,
                                cameraEnabled = g.cameraEnabled,
                                paused = g.paused,
                                sleeping = g.sleeping,
                            )
                        },
                    )
                    // The view mode is sent only when mode or focus changed, for example from GRID
                    // to FOCUS or to a different focused member; any mode other than FOCUS is sent
                    // as grid.
                    if (layout.mode != previousMode || layout.focusedMemberId != previousFocus) {
                        liveKit.applyHostViewMode(
                            isGridMode = layout.mode != SessionMode.FOCUS,
                            focusedMemberId = layout.focusedMemberId,
                        )
                    }
                    // Logs every guest that needs an attach, then notifies LiveKit once for the
                    // whole batch.
                    if (wakeTargets.isNotEmpty()) {
                        wakeTargets.forEach { guest ->
                            Log.i("SysaLixMedia", "Host guest needs video attach member=${guest.memberId}")
                        }
                        liveKit.notifyRemoteGuestsWoke()
                    }
                    // Alerts and call expiry follow the freshly filtered pending calls.
                    syncAlerts(livePending, snapshot.emergencies)
                    armCallExpiry(livePending)
                    // The updater's safety gate gets busy when emergencySession.isBusy or the
                    // finger is held, ringing when there is an inbound or outbound call, and
                    // emergency when any emergency is active.
                    app.appUpdater.safety.setHost(
                        busy = emergencySession.isBusy || emergencyFingerDown,
                        ringing = livePending.isNotEmpty() || activeOutbound != null,
                        emergency = snapshot.emergencies.any { it.isActive },
                    )
                    // Runs last, so any automatic focus request goes out after the state already
                    // shows the new roster.
                    ensureSingleGuestFocused(focused)
                }.onFailure { throwable ->
                    accessMonitor.recordFailure(throwable)
                    if (accessMonitor.isRevoked()) {
                        alerts.stop()
                        cancelEmergency("access-withdrawn")
                        return@launch
                    }
                    // Calls that have expired locally are still removed without server contact, so
                    // ringing can stop; _ui is written only when the count changed.
                    val livePending = CallRingPolicy.livePending(_ui.value.pendingCalls)
                    if (livePending.size != _ui.value.pendingCalls.size) {
                        _ui.update { it.copy(pendingCalls = livePending) }
                    }
                    // Alerts and expiry are re-synced from the filtered local calls and the stored
                    // emergency list.
                    syncAlerts(livePending, _ui.value.emergencies)
                    armCallExpiry(livePending)
                }
                // Two seconds between passes, whether the pass succeeded or failed.
                delay(2000L)
            }
        }
        // Separate collector for the media session state; null values are filtered out before
        // HostPollingCollector sees them.
        mediaStateJob = viewModelScope.launch {
            liveKit.mediaSessionState.filterNotNull().collect(HostPollingCollector(this@HostViewModel))
        }
    }

    /**
     * With a single guest, asks the server once to focus that guest; a different single guest
     * triggers a new request, and an empty or multi-guest roster resets the marker.
     */
    private fun ensureSingleGuestFocused(guest: GuestTile?) {
        if (guest == null) {
            singleGuestFocusRequested = null
            return
        }
        if (singleGuestFocusRequested == guest.memberId) return
        singleGuestFocusRequested = guest.memberId
        // Launched directly on viewModelScope, not through actionMutex, so it does not queue
        // behind user actions.
        viewModelScope.launch {
            try {
                repository.hostFocus(guest.memberId)
            } catch (error: Throwable) {
                // Clearing the marker lets the next poll send the focus request again.
                singleGuestFocusRequested = null
                showError(error)
            }
        }
    }

    /**
     * Maps the ringing call count and the active emergency count to one alert; the third argument
     * is always false from here.
     */
    internal fun syncAlerts(calls: List<PendingCall>, emergencies: List<EmergencyItem>) {
        alerts.sync(HostAlertPolicy.alertFor(calls.size, emergencies.count { it.isActive }, false))
    }

    /**
     * Schedules one wake at the soonest expiry among pending calls and the outbound call; entries
     * for which delayUntilExpiryMs gives null are skipped, and when none are left the old job
     * stays cancelled and nothing is scheduled. For example, delays of 12000 and 3000 ms give a
     * job that fires after 3000 ms.
     */
    internal fun armCallExpiry(
        calls: List<PendingCall>,
        outbound: OutboundHostCall? = _ui.value.outboundCall,
    ) {
        // The previous job is cancelled first, so only the most recent schedule can fire.
        callExpiryJob?.cancel()
        val nextDelayMs = (
            calls.mapNotNull { CallRingPolicy.delayUntilExpiryMs(it.expiresAt) } +
                listOfNotNull(CallRingPolicy.delayUntilExpiryMs(outbound?.expiresAt))
            ).minOrNull()
            ?: return
        callExpiryJob = viewModelScope.launch {
            HostCallExpiryJob(nextDelayMs, this@HostViewModel).run()
        }
    }

    /**
     * When generatedAt is positive, GuestWakeRecovery compares it with the last applied value,
     * which advances only on acceptance; for example, a 4000 snapshot arriving after 5000 was
     * applied is judged against 5000. Snapshots without a timestamp fall back to comparing their
     * sequence with the newest one issued.
     */
    private fun shouldApplyHostGuests(seq: Long, generatedAtEpochMs: Long): Boolean =
        if (generatedAtEpochMs > 0L) {
            val apply = GuestWakeRecovery.shouldApplyRosterGeneratedAt(
                generatedAtEpochMs,
                appliedRosterGeneratedAt,
            )
            // The stored timestamp moves forward only when a snapshot is accepted.
            if (apply) appliedRosterGeneratedAt = generatedAtEpochMs
            apply
        } else {
            GuestWakeRecovery.shouldApplyRosterSnapshot(seq, guestsRosterSeq)
        }

    /**
     * Refetches the roster after a call action but writes only the call-related fields, meaning
     * pending calls, outbound call and banner, plus alerts and expiry; guests and layout are left
     * to the poll. Its own sequence number makes an earlier poll without a timestamp stale.
     */
    private suspend fun reconcileHostCalls() {
        val seq = ++guestsRosterSeq
        runCatching { repository.fetchHostGuests() }
            .onSuccess { guests ->
                if (!shouldApplyHostGuests(seq, guests.generatedAtEpochMs)) return@onSuccess
                val calls = CallRingPolicy.livePending(guests.pendingCalls)
                val (outbound, banner) = HostCallUiPolicy.reconcileOutbound(
                    guests.outboundCall,
                    _ui.value.banner,
                )
                _ui.update {
                    it.copy(
                        pendingCalls = calls,
                        outboundCall = outbound,
                        banner = banner,
                    )
                }
                syncAlerts(calls, guests.emergencies)
                armCallExpiry(calls, outbound)
            }
            .onFailure {
                // On fetch failure the stored calls are still re-filtered and the outbound call is
                // reconciled again, so expired ringing can end locally.
                val calls = CallRingPolicy.livePending(_ui.value.pendingCalls)
                val (outbound, banner) = HostCallUiPolicy.reconcileOutbound(
                    _ui.value.outboundCall,
                    _ui.value.banner,
                )
                _ui.update {
                    it.copy(
                        pendingCalls = calls,
                        outboundCall = outbound,
                        banner = banner,
                    )
                }
                syncAlerts(calls, _ui.value.emergencies)
                armCallExpiry(calls, outbound)
            }
    }

    /** Runs a call action one-shot under [actionMutex], then reconciles with the server. */
    private fun launchCallGuarded(action: String, callId: String? = null, block: suspend () -> Unit) {
        // Unlike launchGuarded, a failure is only logged here; the screen shows it only if
        // CallActionStatus.shouldSurfaceActionError approves once the ringing state after
        // reconcile is known.
        viewModelScope.launch {
            actionMutex.withLock {
                val error = runCatching { block() }.exceptionOrNull()
                if (error != null) {
                    // The error log falls back to the outbound call id and then to the first
                    // pending call when no id was given.
                    val cid = callId ?: _ui.value.outboundCall?.id ?: _ui.value.pendingCalls.firstOrNull()?.id
                    val http = (error as? ApiException)?.httpCode
                    val detail = UserFacingErrors.diagnosticDetail(error)
                    Log.i("SysaLixCall", "call=$cid action=$action result=error http=$http detail=$detail")
                }
                // Reconcile runs after success and failure alike and stays inside the mutex, so
                // the next call action starts from the server's state.
                reconcileHostCalls()
                val ringing = CallActionStatus.stillRingingSnapshot(
                    null,
                    null,
                    null,
                    _ui.value.outboundCall,
                    _ui.value.pendingCalls,
                )
                // Only the given id or "?" appears here; the fallback chain above applies to the
                // error log alone.
                val cid = callId ?: "?"
                Log.i(
                    "SysaLixCall",
                    "call=$cid action=$action reconcile ringing=$ringing outbound=${_ui.value.outboundCall?.id} inbound=${_ui.value.pendingCalls.size}",
                )
                if (CallActionStatus.shouldSurfaceActionError(error != null, ringing)) {
                    showError(error!!)
                }
            }
        }
    }

    /**
     * Switches to focus optimistically: it raises the layout generation, records the pending
     * intent, starts mode-switch timing, updates the UI and LiveKit, then confirms through
     * hostFocus under actionMutex.
     */
    fun focusGuest(memberId: String) {
        // Whether the guest already had a video slot before the switch goes into the timing and
        // into the event metadata.
        val hadExistingVideo = videoForGuestByMemberId(memberId) != null
        val intent = HostLayoutContinuity.nextIntent(
            layoutGeneration,
            SessionMode.FOCUS,
            memberId,
        )
        layoutGeneration = intent.generation
        pendingLayout = intent
        liveKit.modeSwitchTiming().begin("grid_to_focus", memberId, hadExistingVideo)
        _ui.value = _ui.value.copy(
            mode = SessionMode.FOCUS,
            focusedMemberId = memberId,
        )
        liveKit.applyHostViewMode(isGridMode = false, focusedMemberId = memberId)
        eventReporter.report(
            code = "MODE_SWITCH_TO_FOCUS",
            summary = "Host Focus (optimistic)",
            category = "media",
            severity = "INFO",
            metadata = liveKit.modeSwitchTiming().latestOrNull()?.toMetadata().orEmpty() +
                mapOf("existing_track" to hadExistingVideo.toString()),
        )
        // The request runs after the optimistic state is already on screen; the generation check
        // drops its result if the user switched layout again while it waited for the mutex or the
        // network.
        launchGuarded {
            val response = runCatching { repository.hostFocus(memberId) }
            // Ignore the result if a newer layout change has started meanwhile.
            if (!HostLayoutContinuity.isCurrentGeneration(intent.generation, layoutGeneration)) return@launchGuarded
            if (response.isSuccess) {
                liveKit.modeSwitchTiming().markApiComplete()
            }
            response.onFailure { error ->
                val code = (error as? ApiException)?.httpCode
                // For error codes that shouldRevertOptimisticOnError accepts, the pending intent
                // is dropped and both UI and LiveKit go back to grid with no focus; for other
                // codes the optimistic focus stays and only the error is shown.
                if (HostLayoutContinuity.shouldRevertOptimisticOnError(code)) {
                    pendingLayout = null
                    _ui.value = _ui.value.copy(
                        mode = SessionMode.GRID,
                        focusedMemberId = null,
                    )
                    liveKit.applyHostViewMode(isGridMode = true, focusedMemberId = null)
                    showError(error)
                } else {
                    showError(error)
                }
            }
        }
    }

    /**
     * Grid counterpart of focusGuest, using the same generation and pending-intent steps; it also
     * clears the outbound call in the local state.
     */
    fun returnToGrid() {
        // Switching back to the grid only applies with more than one Guest.
        if (_ui.value.guests.size <= 1) return

        val intent = HostLayoutContinuity.nextIntent(
            layoutGeneration,
            SessionMode.GRID,
            focusedMemberId = null,
        )
        layoutGeneration = intent.generation
        pendingLayout = intent
        liveKit.modeSwitchTiming().begin("focus_to_grid", memberId = null, existingTrack = true)
        _ui.value = _ui.value.copy(
            mode = SessionMode.GRID,
            focusedMemberId = null,
            outboundCall = null,
        )
        liveKit.applyHostViewMode(isGridMode = true, focusedMemberId = null)
        eventReporter.report(
            code = "MODE_SWITCH_TO_GRID",
            summary = "Host Grid (optimistic)",
            category = "media",
            severity = "INFO",
            metadata = liveKit.modeSwitchTiming().latestOrNull()?.toMetadata().orEmpty(),
        )
        // The same generation check as in focusGuest discards a response that belongs to a
        // superseded layout request.
        launchGuarded {
            val response = runCatching { repository.hostGrid() }
            // Ignore the result if a newer layout change has started meanwhile.
            if (!HostLayoutContinuity.isCurrentGeneration(intent.generation, layoutGeneration)) return@launchGuarded
            if (response.isSuccess) {
                liveKit.modeSwitchTiming().markApiComplete()
            }
            response.onFailure { error ->
                val code = (error as? ApiException)?.httpCode
                if (HostLayoutContinuity.shouldRevertOptimisticOnError(code)) {
                    pendingLayout = null
                    showError(error)
                } else {
                    showError(error)
                }
            }
        }
    }

    /**
     * Works as a toggle: with an outbound call in progress it cancels that call; otherwise it
     * needs a focused guest when more than one guest is shown, while with zero or one guest it
     * calls without any focus check.
     */
    fun callFocusedGuest() {
        val state = _ui.value
        if (state.outboundCall != null) {
            stopOutboundCall()
            return
        }
        val target = state.focusedMemberId
        if (target == null && state.guests.size > 1) {
            _ui.value = state.copy(banner = "Focus a Guest to call")
            return
        }
        // The request carries no member id, and launchCallGuarded logs any failure and reconciles
        // afterwards.
        launchCallGuarded(action = "create") {
            val response = repository.hostCallGuest()
            // A response without a callId leaves the state as it was; the reconcile that follows
            // brings in the server's view.
            val id = response.callId ?: return@launchCallGuarded
            Log.i(
                "SysaLixCall",
                "call=$id action=create status=${response.status}",
            )
            _ui.value = _ui.value.copy(
                outboundCall = OutboundHostCall(
                    id = id,
                    targetMemberId = response.targetMemberId,
                    targetMemberName = response.targetMemberName,
                    expiresAt = response.expiresAt,
                ),
                banner = "Calling…",
            )
        }
    }

    /**
     * Does nothing without an outbound call. The call is cleared locally only when the status is
     * terminal or the server confirms cancellation; otherwise the following reconcile decides what
     * stays.
     */
    fun stopOutboundCall() {
        val callId = _ui.value.outboundCall?.id ?: return
        launchCallGuarded(action = "cancel", callId = callId) {
            val response = repository.hostCancelCall(callId)
            Log.i(
                "SysaLixCall",
                "call=$callId action=cancel status=${response.status}",
            )
            if (CallActionStatus.isTerminal(response.status) || response.cancelled == true) {
                _ui.value = _ui.value.copy(
                    outboundCall = null,
                    banner = null,
                )
            }
        }
    }

    /**
     * Looks up by member id, whereas videoForGuest looks up by LiveKit identity.
     */
    private fun videoForGuestByMemberId(memberId: String): RemoteVideoSlot? =
        _ui.value.media.guestVideos.find { it.memberId == memberId }

    // Starts an emergency push-to-talk transmission while the host holds the button.
    // Each press gets a new generation; a release or newer press before the server
    // confirms the start cancels the pending transmission.
    fun pressHoldEmergency(scope: String) {
        // Media readiness is checked first; if it is not ready, the press is refused with a
        // NotReady banner and no session or generation is used.
        val media = _ui.value.media
        if (!HostEmergencyPtt.isMediaReady(media.phase, media.roomReady)) {
            reportPtt(
                "PTT_START_FAILED",
                "NotReady",
                scope,
                media.phase.name,
            )
            _ui.value = _ui.value.copy(
                emergencyLive = false,
                emergencyStarting = false,
                banner = HostEmergencyPtt.failureBanner(
                    HostEmergencyPtt.FailureCategory.NotReady,
                ),
            )
            return
        }
        // The generation is committed only after beginPress accepts the press, so a refused press
        // uses up no number.
        val generation = emergencyGeneration + 1
        val session = HostEmergencyPtt.beginPress(emergencySession, generation, scope)
        // A null result means beginPress refused the press in the current phase, which is reported
        // as duplicate_ignored.
        if (session == null) {
            reportPtt(
                "PTT_START_REQUESTED",
                "duplicate_ignored",
                scope,
                media.phase.name,
                mapOf("session_phase" to emergencySession.phase.name),
            )
            return
        }
        emergencyGeneration = generation
        emergencySession = session
        // The UI switches to starting right away, before any mic or server work happens.
        emergencyFingerDown = true
        _ui.value = _ui.value.copy(
            emergencyTransmission = null,
            emergencyLive = false,
            emergencyStarting = true,
            emergencyScopeLabel = HostEmergencyPtt.scopeLabel(scope, null),
            banner = null,
        )
        reportPtt("PTT_START_REQUESTED", "ok", scope, media.phase.name, mapOf(
            "generation" to generation.toString(),
        ))
        // Everything from here runs under emergencyMutex, so it waits for any stop that is still
        // finishing.
        viewModelScope.launch {
            emergencyMutex.withLock {
                // First check: a release or newer press that arrived while waiting for the mutex
                // ends this start before the mic is touched.
                if (HostEmergencyPtt.shouldDiscardLateStart(emergencySession, generation, emergencyFingerDown)) {
                    emergencySession = HostEmergencyPtt.failToIdle(emergencySession, generation)
                    publishEmergencyIdleUi()
                    reportPtt(
                        "PTT_CANCELLED_BEFORE_START",
                        "Cancelled",
                        scope,
                        _ui.value.media.phase.name,
                        mapOf("generation" to generation.toString()),
                    )
                    return@launch
                }
                // If the mic override cannot be enabled, the press fails straight to idle with a
                // MicUnavailable banner, and the override is set to false as well.
                if (!liveKit.setHostEmergencyMicOverride(true)) {
                    emergencyFingerDown = false
                    emergencySession = HostEmergencyPtt.failToIdle(emergencySession, generation)
                    liveKit.setHostEmergencyMicOverride(false)
                    reportPtt("PTT_START_FAILED", "MicUnavailable", scope, _ui.value.media.phase.name)
                    _ui.value = _ui.value.copy(
                        emergencyTransmission = null,
                        emergencyLive = false,
                        emergencyStarting = false,
                        emergencyScopeLabel = null,
                        banner = HostEmergencyPtt.failureBanner(
                            HostEmergencyPtt.FailureCategory.MicUnavailable,
                        ),
                    )
                    return@launch
                }
                // Second check after the mic step; a release that came in meanwhile turns the mic
                // back off and returns to idle before the server is called.
                if (HostEmergencyPtt.shouldDiscardLateStart(emergencySession, generation, emergencyFingerDown)) {
                    liveKit.setHostEmergencyMicOverride(false)
                    emergencySession = HostEmergencyPtt.failToIdle(emergencySession, generation)
                    publishEmergencyIdleUi()
                    reportPtt("PTT_CANCELLED_BEFORE_START", "Cancelled", scope, _ui.value.media.phase.name)
                    return@launch
                }
                // The server start comes last; activateIfCurrent then decides whether this
                // generation is still wanted with the finger state at that moment.
                runCatching { repository.hostStartEmergencyTransmission(scope) }
                    .onSuccess { tx ->
                        val active = HostEmergencyPtt.activateIfCurrent(
                            emergencySession,
                            generation,
                            emergencyFingerDown,
                            tx,
                        )
                        // Accepted: the session becomes Active, the UI shows the live banner and
                        // scope, and a lease refresh loop starts for the transmission id.
                        if (active != null) {
                            emergencySession = active
                            _ui.value = _ui.value.copy(
                                emergencyTransmission = tx,
                                emergencyLive = true,
                                emergencyStarting = false,
                                emergencyScopeLabel = HostEmergencyPtt.scopeLabel(tx.scope, tx.targetMemberName),
                                banner = HostEmergencyPtt.liveBanner(tx),
                            )
                            reportPtt(
                                "PTT_STARTED",
                                "ok",
                                tx.scope,
                                _ui.value.media.phase.name,
                                mapOf(
                                    "generation" to generation.toString(),
                                    "target_count" to (tx.targetedCount?.toString() ?: ""),
                                ),
                            )
                            startEmergencyLeaseRefresh(tx.id, generation)
                        } else {
                            // A start confirmed after release is stopped on the server at once,
                            // ignoring any failure, and the mic override is dropped; the UI goes
                            // back to idle only if shouldApplyStop still accepts this generation.
                            runCatching { repository.hostStopEmergencyTransmission(tx.id) }
                            liveKit.setHostEmergencyMicOverride(false)
                            if (HostEmergencyPtt.shouldApplyStop(emergencySession, generation)) {
                                emergencySession = HostEmergencyPtt.failToIdle(emergencySession, generation)
                                publishEmergencyIdleUi()
                            }
                            reportPtt(
                                "PTT_CANCELLED_BEFORE_START",
                                "Cancelled",
                                scope,
                                _ui.value.media.phase.name,
                                mapOf(
                                    "generation" to generation.toString(),
                                    "target_count" to (tx.targetedCount?.toString() ?: ""),
                                ),
                            )
                        }
                    }
                    .onFailure { e ->
                        emergencyFingerDown = false
                        // A start failure clears the finger, sends the session to idle and turns
                        // the override off; a banner is set only when recordFailure returns false,
                        // and a blank category banner falls back to the generic error message.
                        emergencySession = HostEmergencyPtt.failToIdle(emergencySession, generation)
                        liveKit.setHostEmergencyMicOverride(false)
                        val category = HostEmergencyPtt.classifyStartFailure(e)
                        reportPtt(
                            "PTT_START_FAILED",
                            category.name,
                            scope,
                            _ui.value.media.phase.name,
                            mapOf("detail" to UserFacingErrors.diagnosticDetail(e)),
                        )
                        if (!accessMonitor.recordFailure(e)) {
                            _ui.value = _ui.value.copy(
                                emergencyTransmission = null,
                                emergencyLive = false,
                                emergencyStarting = false,
                                emergencyScopeLabel = null,
                                banner = HostEmergencyPtt.failureBanner(category)
                                    .ifBlank { UserFacingErrors.message(e) },
                            )
                        }
                    }
            }
        }
    }

    /**
     * Both entry points share one stop path and differ only in the reason that is reported.
     */
    fun releaseEmergency() = stopEmergencyInternal("release")
    fun cancelEmergency(reason: String = "cancel") = stopEmergencyInternal(reason)

    /**
     * Stops in two halves: synchronously it clears the finger, moves the session on through
     * beginStop, cancels the lease loop and clears the emergency UI; the mic and the server stop
     * then run under emergencyMutex.
     */
    private fun stopEmergencyInternal(reason: String) {
        val wasActive = emergencySession.phase != HostEmergencyPtt.Phase.Idle
        // With the finger up and the session Idle there is nothing to stop, so repeated releases,
        // and onCleared without a press, change nothing.
        if (!emergencyFingerDown && !wasActive) return
        emergencyFingerDown = false
        // Captured before beginStop so the asynchronous half can tell whether a newer press has
        // started since.
        val stopGeneration = emergencySession.generation
        emergencySession = HostEmergencyPtt.beginStop(emergencySession)
        emergencyLeaseJob?.cancel()
        emergencyLeaseJob = null
        // The UI's transmission id is preferred, then the id held by the session.
        val transmissionId = _ui.value.emergencyTransmission?.id ?: emergencySession.transmissionId
        reportPtt("PTT_STOP_REQUESTED", reason, emergencySession.scope, _ui.value.media.phase.name, mapOf("generation" to stopGeneration.toString()))
        // Only a live-emergency banner is removed; any other banner stays.
        _ui.value =
            _ui.value.copy(
                emergencyTransmission = null,
                emergencyLive = false,
                emergencyStarting = false,
                emergencyScopeLabel = null,
                banner = _ui.value.banner.takeIf { it != null && !it.startsWith("LIVE — Emergency") },
            )
        viewModelScope.launch {
            emergencyMutex.withLock {
                // A newer emergency session has started since this stop was requested.
                if (emergencySession.generation != stopGeneration) return@withLock
                // The mic override is turned off before the server call, so local audio stops even
                // if that call fails.
                liveKit.setHostEmergencyMicOverride(false)
                // A failed server stop is reported but does not prevent the local stop from
                // finishing.
                if (transmissionId != null) {
                    runCatching { repository.hostStopEmergencyTransmission(transmissionId) }
                        .onFailure { reportPtt("PTT_STOP_REQUESTED", "stop_api_failed", scope = null, connectionState = _ui.value.media.phase.name, metadata = mapOf("reason" to reason)) }
                }
                if (emergencySession.generation == stopGeneration) {
                    emergencySession = HostEmergencyPtt.finishStop(emergencySession, stopGeneration)
                }
                reportPtt("PTT_STOPPED", reason, scope = null, connectionState = _ui.value.media.phase.name, metadata = mapOf("generation" to stopGeneration.toString()))
            }
        }
    }

    /**
     * Gives the same idle UI as the stop path; used when a start is abandoned before it went live.
     */
    private fun publishEmergencyIdleUi() {
        _ui.value =
            _ui.value.copy(
                emergencyTransmission = null,
                emergencyLive = false,
                emergencyStarting = false,
                emergencyScopeLabel = null,
                banner = _ui.value.banner.takeIf { it != null && !it.startsWith("LIVE — Emergency") },
            )
    }

    /**
     * The event type serves as both code and summary; types ending in _FAILED are WARN and the
     * rest INFO. Caller metadata is added last, so a repeated key overrides failure_category,
     * connection_phase or scope.
     */
    private fun reportPtt(
        eventType: String,
        failureCategory: String,
        scope: String?,
        connectionState: String,
        metadata: Map<String, String> = emptyMap(),
    ) {
        eventReporter.report(
            eventType,
            eventType,
            "emergency",
            if (eventType.endsWith("_FAILED")) "WARN" else "INFO",
            buildMap {
                put("failure_category", failureCategory)
                put("connection_phase", connectionState)
                scope?.let { put("scope", it) }
                putAll(metadata)
            },
        )
    }

    /**
     * Keeps the server lease alive while the finger is down by waiting LEASE_REFRESH_MS,
     * refreshing and repeating; the loop ends on cancellation, when shouldRefreshLease turns
     * false, when the finger lifts or when the generation changes.
     */
    private fun startEmergencyLeaseRefresh(transmissionId: String, generation: Long) {
        emergencyLeaseJob?.cancel()
        emergencyLeaseJob = viewModelScope.launch {
            while (
                isActive &&
                HostEmergencyPtt.shouldRefreshLease(
                    held = emergencyFingerDown,
                    transmission = _ui.value.emergencyTransmission,
                    phase = emergencySession.phase,
                ) &&
                emergencySession.generation == generation
            ) {
                delay(HostEmergencyPtt.LEASE_REFRESH_MS)
                // Checked again after the delay, because a release may have happened during it.
                if (!emergencyFingerDown || emergencySession.generation != generation) break
                // Prefers the id of the latest transmission in the UI over the id the loop was
                // started with.
                val id = _ui.value.emergencyTransmission?.id ?: transmissionId
                runCatching { repository.hostRefreshEmergencyTransmission(id) }
                    .onSuccess { transmission ->
                        if (emergencyFingerDown && emergencySession.generation == generation) {
                            // A refreshed transmission is applied only if this press is still
                            // held; emergencyLive follows the server's isActive value.
                            _ui.value =
                                _ui.value.copy(
                                    emergencyTransmission = transmission,
                                    emergencyLive = transmission.isActive,
                                    emergencyStarting = false,
                                    emergencyScopeLabel =
                                        HostEmergencyPtt.scopeLabel(transmission.scope, transmission.targetMemberName),
                                    banner = HostEmergencyPtt.liveBanner(transmission),
                                )
                        }
                    }
                    .onFailure {
                        reportPtt("PTT_LEASE_EXPIRED", "refresh_failed", scope = emergencySession.scope, connectionState = _ui.value.media.phase.name, metadata = mapOf("generation" to generation.toString()))
                        // A failed refresh ends the whole transmission through the normal stop
                        // path.
                        cancelEmergency("lease-refresh-failed")
                    }
            }
        }
    }

    /**
     * The server call comes first; if it throws, launchGuarded shows the error and no local state
     * changes. A null enabled counts as off, and offMinutes becomes seconds, for example 15 gives
     * 900, with an optimistic local deadline.
     */
    fun setCamera(enabled: Boolean?, offMinutes: Int? = null) = launchGuarded {
        repository.setDeviceCamera(enabled, offMinutes)
        val cameraEnabled = enabled == true
        val offUntil = offMinutes?.let { TimedMediaCountdown.optimisticUntilIso(it) }
        // The local camera stays off while the host is paused.
        val showCamera = cameraEnabled && !_ui.value.paused
        _ui.value = _ui.value.copy(
            cameraIntent = cameraEnabled,
            cameraRemainingSeconds = offMinutes?.times(60),
            cameraDisabledUntil = offUntil,
            cameraOffPresetMinutes = offMinutes,
            cameraMenuOpen = false,
        )
        // Restarts the countdown ticker so a new camera countdown starts ticking.
        syncMediaOffTicker()
        liveKit.setLocalCameraEnabled(showCamera)
        // When the camera is shown, inbound guest video is restored; when it is hidden, only a log
        // entry is written.
        if (showCamera) {
            liveKit.restoreHostInboundGuestVideo()
        } else {
            liveKit.logHostCameraInbound("camera_off")
        }
    }

    /**
     * Same pattern as setCamera applied to the microphone; a null enabled counts as off.
     */
    fun setAudio(enabled: Boolean? = null, offMinutes: Int? = null) = launchGuarded {
        repository.setDeviceAudio(enabled, offMinutes)
        val microphoneOn = enabled == true
        val offUntil = offMinutes?.let { TimedMediaCountdown.optimisticUntilIso(it) }
        _ui.value = _ui.value.copy(
            audioIntent = microphoneOn,
            audioRemainingSeconds = offMinutes?.times(60),
            audioDisabledUntil = offUntil,
            audioOffPresetMinutes = offMinutes,
            audioMenuOpen = false,
        )
        syncMediaOffTicker()
        // During push-to-talk, or while the finger is held, the mic belongs to the emergency
        // override; the new intent is stored but not applied to LiveKit.
        if (!emergencyFingerDown && emergencySession.phase == HostEmergencyPtt.Phase.Idle) {
            liveKit.setLocalMicrophoneEnabled(microphoneOn && !_ui.value.paused)
        }
    }

    /**
     * Pause starts locally with 600 seconds remaining, and the pause ticker counts that down.
     */
    fun startPause() = launchGuarded {
        repository.startPause()
        _ui.value = _ui.value.copy(
            paused = true,
            pauseRemainingSeconds = 600,
            pauseUntilIso = null,
        )
        syncPauseTicker()
        // LiveKit's network pause follows the local pause flag.
        liveKit.setHostNetworkPaused(true)
    }

    fun resumePause() = launchGuarded {
        repository.resumePause()
        _ui.value = _ui.value.copy(paused = false, pauseRemainingSeconds = null, pauseUntilIso = null)
        syncPauseTicker()
        liveKit.setHostNetworkPaused(false)
    }

    /**
     * Adds the given minutes to the remaining time, treating an unknown value as 600, and caps the
     * result at 1800; for example 300 s plus 10 minutes gives 900, while 300 s minus 5 minutes
     * gives 0, which ends the pause.
     */
    fun adjustPause(minutes: Int) = launchGuarded {
        repository.adjustPause(minutes)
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

    /**
     * The choice is made from the state at tap time, before the queued guarded action has run.
     */
    fun togglePause() {
        if (_ui.value.paused) resumePause() else startPause()
    }

    /**
     * Counts pauseRemainingSeconds down once per second while paused; at 1 or less it ends the
     * pause locally and resumes the network, and a null count stops the ticker while leaving
     * paused set. Cancelling first keeps a single ticker running.
     */
    internal fun syncPauseTicker() {
        pauseTickJob?.cancel()
        if (!_ui.value.paused) return
        pauseTickJob = viewModelScope.launch {
            while (isActive && _ui.value.paused) {
                delay(1000)
                val remaining = _ui.value.pauseRemainingSeconds ?: break
                if (remaining <= 1) {
                    _ui.value = _ui.value.copy(paused = false, pauseRemainingSeconds = null, pauseUntilIso = null)
                    liveKit.setHostNetworkPaused(false)
                    break
                }
                _ui.value = _ui.value.copy(pauseRemainingSeconds = remaining - 1)
            }
        }
    }

    // Ticks the camera/audio "off" countdowns once per second until both have expired.
    internal fun syncMediaOffTicker() {
        // Cancelled first so only one media-off ticker runs.
        mediaOffTickJob?.cancel()

        val state = _ui.value
        val cameraSec = state.cameraRemainingSeconds
        val audioSec = state.audioRemainingSeconds
        // Starts if either countdown is visible or a raw disabled-until timestamp exists, because
        // displayTick is also given that timestamp.
        val hasActiveCountdown = TimedMediaCountdown.visibleRemaining(cameraSec) != null ||
            TimedMediaCountdown.visibleRemaining(audioSec) != null
        val hasRawDeadline = !state.cameraDisabledUntil.isNullOrBlank() ||
            !state.audioDisabledUntil.isNullOrBlank()
        if (!hasActiveCountdown && !hasRawDeadline) return
        mediaOffTickJob = viewModelScope.launch {
            while (isActive) {
                delay(1000)
                val ui = _ui.value
                val nextCamera = TimedMediaCountdown.displayTick(ui.cameraRemainingSeconds, ui.cameraDisabledUntil)
                val nextAudio = TimedMediaCountdown.displayTick(ui.audioRemainingSeconds, ui.audioDisabledUntil)
                // A null tick also clears that side's deadline, so an expired countdown does not
                // bring the ticker back on a later sync.
                _ui.value = ui.copy(
                    cameraRemainingSeconds = nextCamera,
                    audioRemainingSeconds = nextAudio,
                    cameraDisabledUntil = if (nextCamera != null) ui.cameraDisabledUntil else null,
                    audioDisabledUntil = if (nextAudio != null) ui.audioDisabledUntil else null,
                )
                // Stops once both the camera and the audio values are null.
                if (nextCamera == null && nextAudio == null) break
            }
        }
    }

    /**
     * Opening one dock popover closes the other two; toggleAudioMenu and toggleVolume follow the
     * same rule.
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

    /**
     * The value is clamped against maxVolume before reaching AudioManager, and flags of 0 ask for
     * no system volume UI.
     */
    fun setVolume(value: Int) {
        val clamped = VolumeStreamPolicy.coerceVolume(value, _ui.value.maxVolume)
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, clamped, 0)
        _ui.value = _ui.value.copy(volume = clamped)
    }

    fun toggleDrawer() {
        _ui.value = _ui.value.copy(drawerOpen = !_ui.value.drawerOpen)
    }

    /**
     * The coordinator toggles first and returns the manual value to persist; UI and LiveKit update
     * right away, and a failed server write is only logged, never shown.
     */
    fun toggleSleepMode() {
        val persistManual = sleepMode.toggleManual()
        _ui.value = _ui.value.copy(
            sleepModeOn = sleepMode.isSleeping,
            sleepModeHint = sleepMode.ui.value.roleHint,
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

    /**
     * Runs outside actionMutex; success sets a banner and the unlocked flag, and failure goes
     * through showError.
     */
    fun unlockAdvancedSettings(pin: String) {
        viewModelScope.launch {
            runCatching { repository.unlockAdvancedSettings(pin) }
                .onSuccess {
                    _ui.value = _ui.value.copy(
                        banner = "Advanced settings unlocked",
                        advancedUnlocked = true,
                    )
                }
                .onFailure { showError(it) }
        }
    }

    /**
     * Locking happens only locally; the banner is adjusted by AdvancedSettingsUnlockUi.
     */
    fun lockAdvancedSettings() {
        _ui.value = _ui.value.copy(
            advancedUnlocked = false,
            banner = AdvancedSettingsUnlockUi.bannerAfterLock(_ui.value.banner),
        )
    }

    /**
     * onSuccess is called from viewModelScope only after the server accepts the PIN; a rejection
     * goes to showError instead.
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

    /**
     * Clears enrolment and closes the drawer; the session and the polling are not stopped here.
     */
    fun resetEnrolment() {
        repository.clearEnrolment()
        closeDrawer()
    }

    /**
     * Answer and dismiss go through launchCallGuarded, so both reconcile calls afterwards and
     * share the call log format.
     */
    fun answerCall(callId: String) = launchCallGuarded("answer", callId) {
        val result = repository.hostAnswerCall(callId)
        Log.i("SysaLixCall", "call=$callId action=answer status=${result.status}")
    }

    fun dismissCall(callId: String) = launchCallGuarded("dismiss", callId) {
        val result = repository.hostDismissCall(callId)
        Log.i("SysaLixCall", "call=$callId action=dismiss status=${result.status}")
    }

    /**
     * Acknowledging and resolving only call the server under actionMutex; the updated emergency
     * list arrives with the poll.
     */
    fun ackEmergency(id: String) = launchGuarded { repository.hostAckEmergency(id) }
    fun resolveEmergency(id: String) = launchGuarded { repository.hostResolveEmergency(id) }

    /**
     * One wall-clock reading is used both to apply the chrome and to arm the next boundary, so the
     * two agree.
     */
    internal fun applyGuestSleepChrome(guests: List<GuestTile>): List<GuestTile> {
        val now = System.currentTimeMillis()
        val adjusted = GuestSleepChrome.apply(guests, now)
        armGuestSleepBoundary(adjusted, now)
        return adjusted
    }

    /**
     * Arms a one-shot wake just after the next sleep boundary (capped at 25 hours) that reapplies
     * the sleep chrome, so it changes on schedule without waiting for the next poll.
     */
    private fun armGuestSleepBoundary(adjusted: List<GuestTile>, now: Long) {
        guestSleepBoundaryJob?.cancel()
        val nextEpochMs = GuestSleepChrome.nextBoundaryEpochMs(adjusted, now) ?: return
        // Fires 50 ms past the boundary, clamped to 0 through 90,000,000 ms (25 hours); for
        // example, a boundary 10 s away gives 10,050 ms, and one already passed gives 0.
        val delayMillis = (nextEpochMs - now + 50L).coerceIn(0L, 25L * 60 * 60 * 1000)
        guestSleepBoundaryJob = viewModelScope.launch {
            HostGuestSleepBoundaryJob(delayMillis, this@HostViewModel).run()
        }
    }

    /**
     * Runs the block under actionMutex so guarded actions queue in order; any exception from the
     * block is passed to showError.
     */
    private fun launchGuarded(block: suspend () -> Unit) {
        viewModelScope.launch {
            actionMutex.withLock {
                runCatching { block() }.onFailure { showError(it) }
            }
        }
    }

    /**
     * When recordFailure returns true, neither an event nor a banner is produced; otherwise a WARN
     * event is reported and a user-facing message replaces the banner.
     */
    private fun showError(error: Throwable) {
        if (accessMonitor.recordFailure(error)) return
        eventReporter.report(
            "UI_ACTION_FAILED",
            "Host action failed",
            category = "app",
            severity = "WARN",
            metadata = mapOf("detail" to UserFacingErrors.diagnosticDetail(error)),
        )
        _ui.value = _ui.value.copy(banner = UserFacingErrors.message(error))
    }

    /**
     * Clears the banner only when StatusBannerPolicy.shouldExpire agrees for the given message.
     */
    fun expireTransientBanner(message: String) {
        if (StatusBannerPolicy.shouldExpire(_ui.value.banner, message)) {
            _ui.value = _ui.value.copy(banner = null)
        }
    }

    /**
     * Asks LiveKit to reconnect at once and, separately, refetches the profile to refresh kiosk
     * and update policy; a failed fetch is skipped silently, and the UI state is not updated from
     * the profile.
     */
    fun retryMedia() {
        liveKit.retryNow()
        viewModelScope.launch {
            val profile = runCatching { deviceRepository.fetchProfile() }.getOrNull()
            if (profile != null) {
                // Refresh kiosk and updater policy from the latest profile.
                app.kioskPolicy.applyProfile(profile)
                app.appUpdater.applyOffer(profile.androidUpdate)
            }
        }
    }

    /**
     * Accessors used by the screen for video rendering, all delegating to the LiveKit controller.
     */
    fun room(): Room? = liveKit.roomOrNull()
    fun rendererPool(): RemoteVideoRendererPool = liveKit.rendererPool()
    fun videoForGuest(identity: String): RemoteVideoSlot? =
        _ui.value.media.guestVideos.find { it.identity == identity }

    /**
     * Builds one line per guest from roster flags and the media slot matched by identity, adds any
     * contradiction codes, joins the lines with " | " and logs them only when the full text
     * differs from the last; an empty roster logs nothing and keeps the last text.
     */
    internal fun logGuestPresenceIfNeeded(guests: List<GuestTile>, media: MediaUiState) {
        if (guests.isEmpty()) return
        val snapshot = guests.joinToString(" | ") { guest ->
            val slot: RemoteVideoSlot? = media.guestVideos.firstOrNull { it.identity == guest.identity }
            val hasVideo = slot != null
            val hasTrack = slot?.videoTrack != null
            // A guest without a media slot counts as having its renderer bound.
            val rendererBound = slot?.rendererBound ?: true
            val surface = HostGuestPresencePolicy.tileSurface(
                sleeping = guest.sleeping,
                paused = guest.paused,
                rosterOnline = guest.isOnline,
                cameraEnabled = guest.cameraEnabled,
                participantPresent = hasVideo,
                trackAttached = hasTrack,
                rendererBound = rendererBound,
            )
            val contradictions = StateContradiction.codes(
                rosterOnline = guest.isOnline,
                participantPresent = hasVideo,
                trackAttached = hasTrack,
                cameraEnabled = guest.cameraEnabled,
                paused = guest.paused,
                sleeping = guest.sleeping,
                sessionConnected = media.phase == ConnectionPhase.Connected,
                roomPresent = media.roomReady,
                subscribed = slot?.hasVideo == true,
                connectingDurationMs = if (
                    HostGridTileStatus.waitingForVideo(
                        guest.paused,
                        guest.cameraEnabled,
                        guest.isOnline,
                        hasTrack,
                        guest.sleeping,
                        hasVideo,
                        rendererBound,
                    ) && media.connectingStartedAtEpochMs > 0L
                ) {
                    // The connecting duration counts only while the tile waits for video and a
                    // connecting start time is set; otherwise it is 0.
                    System.currentTimeMillis() - media.connectingStartedAtEpochMs
                } else {
                    0L
                },
            )
            // A blank identity is replaced by the member id in the log line.
            HostGuestPresencePolicy.logLine(
                identity = guest.identity.ifBlank { guest.memberId },
                rosterOnline = guest.isOnline,
                participantPresent = hasVideo,
                publicationPresent = slot?.hasVideo == true || hasTrack,
                trackAttached = hasTrack,
                paused = guest.paused,
                cameraEnabled = guest.cameraEnabled,
                sleeping = guest.sleeping,
                lastSeenAgeSeconds = guest.lastSeenAgeSeconds,
                surface = surface,
            ).let { line ->
                if (contradictions.isEmpty()) {
                    line
                } else {
                    "$line contradictions=${contradictions.joinToString(",")}"
                }
            }
        }
        if (snapshot == lastGuestPresenceLog) return
        lastGuestPresenceLog = snapshot
        Log.i("SysaLixMedia", snapshot)
    }

    /**
     * Ends any push-to-talk, cancels every job this class starts, stops the alerts, the LiveKit
     * session and the session service, and only then calls super.
     */
    override fun onCleared() {
        cancelEmergency(reason = "cleared")
        pollJob?.cancel()
        mediaStateJob?.cancel()
        pauseTickJob?.cancel()
        mediaOffTickJob?.cancel()
        emergencyLeaseJob?.cancel()
        callExpiryJob?.cancel()
        guestSleepBoundaryJob?.cancel()
        alerts.stop()
        liveKit.stopSession()
        SysaLixSessionService.stop(app)
        super.onCleared()
    }
}
