package com.sysalix.app.media.livekit

import android.content.Context
import android.media.AudioManager
import android.util.Log
import com.sysalix.app.domain.model.DeviceRole
import com.sysalix.app.domain.model.MediaSessionState
import com.sysalix.app.feature.guest.GuestHostReceiveControl
import com.sysalix.app.media.audio.AudioDiagnostics
import com.sysalix.app.media.audio.CallAnswerMediaSession
import com.sysalix.app.media.audio.LocalIncomingAudioIntent
import com.sysalix.app.media.sleep.SleepModeCoordinator
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class LiveKitSessionController(
    private val appContext: Context,
    private val sleepMode: SleepModeCoordinator? = null,
    private val scope: CoroutineScope,
) {
    private var devicePaused = false
    private var focusedMemberId: String? = null
    private var hostEmergencyAudioOverride = false
    private var hostNetworkPaused = false
    private var lastHostAudioIncomingAtMs = 0L
    private var lastHostVideoIncomingAtMs = 0L
    private var lastLocalAudioOn: Boolean? = null
    internal var room: Room? = null

    /** Mirrors an SDK reconnect into the UI state; ending it drops the resume deadline. */
    @Volatile
    internal var sdkReconnectInProgress: Boolean = false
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

    private var sdkResumeDeadlineJob: Job? = null

    internal val _uiState = MutableStateFlow(MediaUiState())
    val uiState: StateFlow<MediaUiState> = _uiState.asStateFlow()
    val mediaSessionState: StateFlow<MediaSessionState> = _uiState
        .map { it.mediaSessionState }
        .stateIn(scope, SharingStarted.Eagerly, _uiState.value.mediaSessionState)
    val audioDiagnostics = AudioDiagnostics()

    private var role: DeviceRole = DeviceRole.GUEST
    private var isGrid = true
    private var guestMetaByIdentity: Map<String, Pair<String, String>> = emptyMap()
    private var incomingAudioAllowed = true
    private var remoteVideoAllowed = true
    private var lastHostAudioIncomingEnabled = true
    private var lastHostVideoIncomingEnabled = true
    private val hostVideoReceiveHold = ReceiveIntentHold()
    private val hostAudioReceiveHold = ReceiveIntentHold()
    /**
     * Clock source for all receive timestamps and hold decisions; it is replaceable within the
     * module.
     */
    internal var currentTimeMs: () -> Long = { System.currentTimeMillis() }
    private val callAnswerSession = CallAnswerMediaSession()
    private val rendererPool = RemoteVideoRendererPool()
    private val guestDirectVideoHealth = DirectVideoRendererHealthTracker()
    private var guestRosterMediaByIdentity: Map<String, HostGuestDirectoryEntry> = emptyMap()
    private val modeSwitchTiming = ModeSwitchTiming()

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
        // A zero timestamp means no host selection has been applied yet, so only then may priming
        // seed the host video flag.
        if (lastHostVideoIncomingAtMs == 0L) {
            lastHostVideoIncomingEnabled = hostVideoIncomingEnabled
        }
        // Audio uses the same zero-timestamp rule, and the local allowance is only overwritten
        // while no host audio selection has landed.
        if (lastHostAudioIncomingAtMs == 0L) {
            this.incomingAudioAllowed = incomingAudioAllowed
            lastHostAudioIncomingEnabled = hostAudioIncomingEnabled
        }
        // The UI shows the primed value until the host has applied one, then keeps showing the
        // held host value.
        _uiState.update {
            it.copy(
                hostVideoIncomingAllowed = if (
                    lastHostVideoIncomingAtMs == 0L
                ) hostVideoIncomingEnabled else lastHostVideoIncomingEnabled,
            )
        }

        // Only a guest with a live room applies this now; otherwise the stored values take effect
        // on the next apply.
        room?.let { current ->
            if (role == DeviceRole.GUEST) applyGuestReceiveNow(current, "prime_receive")
        }
    }

    /** The last host receive selection held on this guest. */
    fun heldGuestHostReceive(): GuestHostReceiveControl.Selection =
        GuestHostReceiveControl.Selection(
            videoOn = lastHostVideoIncomingEnabled,
            audioOn = lastHostAudioIncomingEnabled,
        )

    fun heldGuestHostVideoAtMs(): Long = lastHostVideoIncomingAtMs

    fun heldGuestHostAudioAtMs(): Long = lastHostAudioIncomingAtMs

    /**
     * The hold is recorded before applying, so a snapshot resolved right after the tap can see it.
     */
    fun beginGuestHostVideoReceiveTap(enabled: Boolean): Long {
        hostVideoReceiveHold.onTap(enabled, currentTimeMs())
        return applyGuestHostVideoReceive(enabled)
    }

    fun beginGuestHostAudioReceiveTap(enabled: Boolean): Long {
        hostAudioReceiveHold.onTap(enabled, currentTimeMs())
        return applyGuestHostAudioReceive(enabled)
    }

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
     * Same rule as video: when the failed request is not the held one, the result is null and
     * nothing is rolled back.
     */
    fun rollBackGuestHostAudioReceive(enabled: Boolean, previous: Boolean): Long? =
        hostAudioReceiveHold.onPostFailed(enabled).takeIf { it }
            ?.let { applyGuestHostAudioReceive(previous) }

    /** Releases the video and audio receive holds. */
    fun releaseGuestHostReceiveHolds() {
        hostVideoReceiveHold.release()
        hostAudioReceiveHold.release()
    }

    /**
     * The current time goes to the hold so it can choose between the snapshot and a pending tap.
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
        // A host keeps its state untouched and just reports the last guest-side apply time.
        if (role == DeviceRole.HOST) return lastHostVideoIncomingAtMs

        val atMs = currentTimeMs()
        lastHostVideoIncomingEnabled = enabled
        // A non-zero timestamp here stops later priming from replacing this host-applied value.
        lastHostVideoIncomingAtMs = atMs
        _uiState.update { it.copy(hostVideoIncomingAllowed = enabled) }
        room?.let { current ->
            applySubscriptionPolicy(current)
            ensureGuestHostVideoSubscription(current)
            rebuildTracks(current)
            // A follow-up rebuild is scheduled only when receive is turned on.
            if (enabled) scheduleDeferredTrackRebuild()
        }
        return atMs
    }

    fun applyGuestHostAudioReceive(enabled: Boolean): Long {
        if (role == DeviceRole.HOST) return lastHostAudioIncomingAtMs

        val atMs = currentTimeMs()
        lastHostAudioIncomingEnabled = enabled
        lastHostAudioIncomingAtMs = atMs
        // No participant check is done here. Local audio counts as on until a local audio state
        // has been recorded.
        val policyAllowsAudio = LocalIncomingAudioIntent.allowed(
            hasParticipant = true,
            localAudioOn = lastLocalAudioOn ?: true,
            pausedByStorage = devicePaused,
            hostIncomingEnabled = enabled,
            hostNetworkPaused = hostNetworkPaused,
            hostEmergencyAudioOverride = hostEmergencyAudioOverride,
        )
        // Without a sleep coordinator the policy result applies as is.
        val sleepGate = sleepMode?.incomingAudioAllowed(policyAllowsAudio) ?: policyAllowsAudio
        // Stored even without a room, so the next subscription pass uses the gated result.
        incomingAudioAllowed = sleepGate

        room?.let { current ->
            applySubscriptionPolicy(current)
            ensureWantedAudioSubscriptions(current)
            applyIncomingSpeakerMute("guest_host_audio_receive")
            // Audio convergence is rescheduled only when receive is turned on.
            if (enabled) schedulePostGraceAudioConvergence("guest_host_audio_on")
        }
        return atMs
    }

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
        // Null or blank ids are logged as "?".
        val displayId = callId?.trim()?.takeIf { it.isNotEmpty() } ?: "?"
        val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Claimed once per call id. A repeat call leaves camera, microphone and volume alone and
        // just reports the current voice-call volume.
        if (!callAnswerSession.claim(callId)) {
            val volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
            Log.i(
                "SysaLixCall",
                "call=$displayId action=activate_answered_media ignored=already_activated volume=$volume role=$role",
            )
            return volume
        }

        // Camera and microphone changes run on the main thread.
        withContext(Dispatchers.Main) {
            setLocalCameraEnabled(true)
            applyLocalAudioIntent(true, false)
        }

        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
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
        // On a guest this is a no-op and the view mode is left unchanged.
        if (role != DeviceRole.HOST) return
        this.isGrid = isGridMode
        this.focusedMemberId = focusedMemberId
        _uiState.update {
            it.copy(
                isGridMode = isGridMode,
                focusedGuestMemberId = focusedMemberId,
            )
        }
        // Marked before reattaching so the timing covers the track re-point.
        modeSwitchTiming.markQualityRequested()
        room?.let { reattachWantedVideo(it) }
        scheduleDeferredTrackRebuild()
    }

    // ── Host signaling → media ────────────────────────────────────────────

    /**
     * Host only: stores the guest directory and, when the policy asks for it,
     * re-applies audio policy and video subscriptions.
     */
    fun updateGuestDirectory(guests: List<HostGuestDirectoryEntry>) {
        if (role != DeviceRole.HOST) return
        // Entries with a blank identity are dropped. With a duplicate identity, the later entry
        // wins in both maps.
        val directoryGuests = guests.filter { it.identity.isNotBlank() }
        val memberMap = directoryGuests.associate { it.identity to (it.memberId to it.displayName) }
        // Only identity, member id and display name count as a change; the roster map below is
        // replaced every time.
        val directoryChanged = memberMap != guestMetaByIdentity
        guestMetaByIdentity = memberMap
        guestRosterMediaByIdentity = directoryGuests.associateBy { it.identity }
        // The session flag is passed as true, so the directory-changed flag alone decides.
        if (!HostSessionBootstrapPolicy.shouldReapplyAfterDirectoryChange(
                hostMediaSessionActive = true,
                directoryChanged = directoryChanged,
            )
        ) return
        scope.launch {
            // The room is read when the coroutine runs, not when the directory arrived.
            room?.let { current ->
                reconcileAudioPolicy("guest_directory")
                ensureHostVideoSubscriptions(current)
                rebuildTracks(current)
            }
            // Scheduled even when there is no room.
            scheduleDeferredTrackRebuild()
        }
    }

    // ── Renderer lifecycle (caller-owned) ──────────────────────────────────

    fun attachRenderer(renderer: TextureViewRenderer) {
        // Without a room the renderer is left uninitialised.
        room?.initVideoRenderer(renderer)
    }

}
