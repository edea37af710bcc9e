package com.sysalix.app.feature.host

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.sysalix.app.BuildConfig
import com.sysalix.app.SysaLixApp
import com.sysalix.app.domain.model.SessionMode
import com.sysalix.app.kiosk.KioskStatusUi
import com.sysalix.app.media.audio.CallRingPolicy
import com.sysalix.app.media.audio.HostAlertPlayer
import com.sysalix.app.media.livekit.HostGuestDirectoryEntry
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.update

class HostViewModel(application: Application) : AndroidViewModel(application) {

    private val app = SysaLixApp.get()
    private val repository = app.repository
    private val liveKit = app.liveKitController
    private val accessMonitor = app.accessMonitor

    internal val _ui = MutableStateFlow(HostUiState(modelUpdate = HostModelUpdateUi.Idle, repairState = DerivativeRepairState.Missing))

    val ui: StateFlow<HostUiState> = _ui
    private lateinit var emergencySession: HostEmergencyPtt.Session
    internal val alerts: HostAlertPlayer = HostAlertPlayer()

    private var pollJob: Job? = null
    private var mediaStateJob: Job? = null
    /** Monotonic counter incremented for each host-guests fetch; stale responses are discarded. */
    private var guestsRosterSeq = 0L
    private var emergencyFingerDown = false
    private var layoutGeneration = 0L
    private var pendingLayout: HostLayoutContinuity.Intent? = null

    private fun startPolling() {
        // Both jobs are cancelled first, so a restart never leaves two poll loops or two
        // collectors running.
        pollJob?.cancel()
        mediaStateJob?.cancel()
        pollJob = viewModelScope.launch {
            while (isActive) {
                runCatching {
                    // The sequence number is taken before the suspending fetch, so it identifies
                    // this request even if another fetch starts meanwhile.
                    val seq = ++guestsRosterSeq
                    val snapshot = repository.fetchHostGuests()
                    if (!shouldApplyHostGuests(seq, snapshot.generatedAtEpochMs)) {
                        return@runCatching
                    }
                    // Disabled guests are dropped before any other use, so they never reach the
                    // layout, the directory or the wake checks.
                    val guests = applyGuestSleepChrome(snapshot.guests.filter { it.isEnabled })
                    // This compares the previous roster with the new one, so it must run before
                    // _ui is overwritten below.
                    val wakeTargets = GuestWakeRecovery.guestsNeedingVideoAttach(_ui.value.guests, guests)
                    // A guest counts as focused only when exactly one enabled guest exists. With
                    // zero or several guests this is null.
                    val focused = guests.singleOrNull()
                    val emergencyNow = if (emergencySession.phase == HostEmergencyPtt.Phase.Active ||
                        emergencySession.phase == HostEmergencyPtt.Phase.Starting
                    ) {
                        // While a transmission is starting or active, the locally held
                        // transmission wins over the server snapshot, so a poll cannot replace it.
                        _ui.value.emergencyTransmission ?: snapshot.hostEmergencyTransmission
                    } else {
                        HostEmergencyPtt.afterGesture(false, null)
                    }
                    val gesturePttActive = emergencySession.phase == HostEmergencyPtt.Phase.Active &&
                        emergencyFingerDown
                    // The live state needs both an active transmission and a finger still held
                    // down in the Active phase.
                    val singular = emergencyNow?.isActive == true && gesturePttActive
                    val (effectiveRouting, outboundBanner) = HostCallUiPolicy.reconcileOutbound(
                        snapshot.outboundCall,
                        _ui.value.banner,
                    )
                    val statusBanner = if (singular) {
                        HostEmergencyPtt.liveBanner(emergencyNow!!)
                    } else if (emergencySession.phase == HostEmergencyPtt.Phase.Starting) {
                        val b = _ui.value.banner
                        // While starting, a leftover "LIVE — Emergency" banner is dropped and any
                        // other banner is kept.
                        if (b?.startsWith("LIVE \u2014 Emergency") == true) null else b
                    } else {
                        // Emergency banners from the outbound path are filtered out here, so only
                        // the singular branch above can show one.
                        KioskStatusUi.retainWhenPollEmpty(
                            outboundBanner?.takeIf { !it.startsWith("LIVE \u2014 Emergency") },
                            _ui.value.banner,
                        )
                    }
                    val layout = HostLayoutContinuity.reconcile(
                        intent = pendingLayout,
                        generation = layoutGeneration,
                        serverMode = snapshot.mode,
                        serverFocusMemberId = snapshot.focusedMemberId,
                        localFocusMemberId = focused?.memberId,
                    )
                    // A local layout intent survives across polls until reconcile reports that it
                    // can be cleared.
                    if (layout.clearPending) pendingLayout = null
                    val livePending = CallRingPolicy.livePending(snapshot.pendingCalls)
                    // Mode and focus are captured before the update, so the view mode is only
                    // pushed to LiveKit when one of them changes.
                    val previousMode = _ui.value.mode
                    val previousFocus = _ui.value.focusedMemberId
                    _ui.update { current ->
                        current.copy(
                            guests = guests,
                            mode = layout.mode,
                            focusedMemberId = layout.focusedMemberId,
                            pendingCalls = livePending,
                            emergencies = snapshot.emergencies,
                            emergencyTransmission = when (emergencySession.phase) {
                                HostEmergencyPtt.Phase.Active,
                                HostEmergencyPtt.Phase.Starting,
                                -> emergencyNow
                                else -> null
                            },
                            emergencyLive = singular,
                            busy = emergencySession.phase == HostEmergencyPtt.Phase.Starting,
                            displaySurfaceNotice = if (singular || emergencySession.phase ==
                                HostEmergencyPtt.Phase.Starting
                            ) {
                                emergencyNow?.let {
                                    HostEmergencyPtt.scopeLabel(it.scope, it.targetMemberName)
                                }
                            } else {
                                null
                            },
                            banner = statusBanner,
                            outboundCall = effectiveRouting,
                        )
                    }
                    logGuestPresenceIfNeeded(guests, liveKit.uiState.value)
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
                    // Without this check, the view mode would be re-applied every two seconds.
                    if (layout.mode != previousMode || layout.focusedMemberId != previousFocus) {
                        liveKit.applyHostViewMode(
                            isGrid = layout.mode != SessionMode.FOCUS,
                            focusedMemberId = layout.focusedMemberId,
                        )
                    }
                    if (wakeTargets.isNotEmpty()) {
                        wakeTargets.forEach { guest ->
                            Log.i("SysaLixMedia", "Host guest needs video attach member=${guest.memberId}")
                        }
                        // LiveKit is notified once per poll, however many guests woke.
                        liveKit.notifyRemoteGuestsWoke()
                    }
                    syncAlerts(livePending, snapshot.emergencies)
                    armCallExpiry(livePending)
                    // A finger held down counts as busy even before the session itself reports
                    // busy.
                    app.appUpdater.safety.setHost(
                        busy = emergencySession.isBusy() || emergencyFingerDown,
                        ringing = livePending.isNotEmpty() || effectiveRouting != null,
                        emergency = snapshot.emergencies.any { it.isActive },
                    )
                    ensureSingleGuestFocused(focused)
                }.onFailure { throwable ->
                    accessMonitor.recordFailure(throwable)
                    // Once access is revoked, the loop ends for good: alerts stop, the emergency
                    // is cancelled and polling does not resume.
                    if (accessMonitor.isRevoked()) {
                        alerts.stop()
                        cancelEmergency("access-withdrawn")
                        return@launch
                    }
                    // Without fresh server data, the cached calls are filtered again so expired
                    // ones still drop out. State is only written when something was removed.
                    val livePending = CallRingPolicy.livePending(_ui.value.pendingCalls)
                    if (livePending.size != _ui.value.pendingCalls.size) {
                        _ui.update { it.copy(pendingCalls = livePending) }
                    }
                    syncAlerts(livePending, _ui.value.emergencies)
                    armCallExpiry(livePending)
                }
                // The two-second interval also applies after a failure. The delay is where
                // cancellation takes effect.
                delay(2000L)
            }
        }
        mediaStateJob = viewModelScope.launch {
            liveKit.mediaSessionState.filterNotNull().collect { state ->
                val rows = state.remoteParticipants.sortedBy { it.identity }
                val liveAudioCount =
                    state.remoteParticipants.count { it.hasAudio }
                val liveVideoCount =
                    state.remoteParticipants.count { it.hasVideo }
                // A blank reported state falls back to ACTIVE or PAUSED, based on camEnabled.
                val display =
                    state.lastLocalDisplayState.ifBlank { if (state.camEnabled) "ACTIVE" else "PAUSED" }
                val camera =
                    state.lastLocalCameraState.ifBlank { if (state.camEnabled) "ACTIVE" else "PAUSED" }
                val microphone =
                    if (state.lastLocalMicState.isNotBlank()) state.lastLocalMicState else "—"
                val guestAudio =
                    "$liveAudioCount live / ${rows.size} remote"
                val canarySummary =
                    "direct=${state.canaries.directToRemote.summaryLine()} | " +
                        "sfu=${state.canaries.sfuIngress.summaryLine()}"
                // Canary transitions are logged only in debug builds.
                if (BuildConfig.DEBUG) {
                    state.canaryTransitions.forEach { Log.i("SysaLixMedia", it) }
                }
                val hostLiveTruth = state.hostGuestVideoLiveTruth()
                val hostLiveTruthDetail = state.hostGuestVideoLiveTruthDetail()
                var guestStateChanged = false
                _ui.update { current ->
                    val updatedGuests = current.guests.map { guest ->
                        val fps = guest.identity?.let { state.remoteVideoFps[it] } ?: guest.videoFps
                        val nextGuest = guest.copy(videoFps = fps)
                        if (nextGuest != guest) guestStateChanged = true
                        nextGuest
                    }
                    current.copy(
                        canaryReachabilityDebug = rows.joinToString(" | ") { row ->
                            val rowSub = liveVideoCount > 0
                            "${row.identity}: video=${row.hasVideo} audio=${row.hasAudio} sub=${rowSub}${if (rowSub) " " + hostLiveTruth else ""}"
                        },
                        routeIceDebug = rows.joinToString(" | ") { row ->
                            val nominated = state.remoteSelectedIceByReporter[row.identity] == true
                            val rowSub = liveVideoCount > 0
                            "${row.identity}: selected=$nominated video=${row.hasVideo} audio=${row.hasAudio} sub=${rowSub}${if (rowSub) " " + hostLiveTruth else ""}"
                        },
                        guests = updatedGuests,
                        canaryRemoteCount = state.remoteParticipants.size,
                        canaryPublications = state.remotePublications.size,
                        canaryLiveRemoteAudioCount = liveAudioCount,
                        canaryLiveRemoteVideoCount = liveVideoCount,
                        canaryLocalDisplay = display,
                        canaryLocalCamera = camera,
                        canaryLocalMicrophone = microphone,
                        canaryGuestAudioSummary = guestAudio,
                        hostLiveTruth = hostLiveTruth,
                        hostLiveTruthDetail = hostLiveTruthDetail,
                        canariesSummary = canarySummary,
                    )
                }
                // Presence is logged again only when a guest's fps actually changed.
                if (guestStateChanged) {
                    logGuestPresenceIfNeeded(_ui.value.guests, state)
                }
            }
        }
    }
}
