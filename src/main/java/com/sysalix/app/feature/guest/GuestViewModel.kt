/*
 * Drives the Guest main screen by folding the device profile, the polled media session state and
 * the user's taps into one GuestUiState flow. At start it loads the profile from the network or
 * the cache and primes the media controller. It then restores any emergency volume override left
 * from an earlier process, starts the session service and LiveKit session, and begins collecting
 * media session states. User actions run one at a time under a shared mutex: each calls the
 * repository first and only then updates the UI and the media controller. The same class arms the
 * timers for pause, timed media-off, call expiry and emergency lease.
 */
package com.sysalix.app.feature.guest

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
import com.sysalix.app.domain.model.DeviceProfile
import com.sysalix.app.domain.model.DeviceRole
import com.sysalix.app.domain.model.IncomingHostCall
import com.sysalix.app.domain.model.MediaSessionState
import com.sysalix.app.feature.common.TimedMediaCountdown
import com.sysalix.app.kiosk.KioskStatusUi
import com.sysalix.app.kiosk.KioskTransitionResult
import com.sysalix.app.media.audio.CallActionStatus
import com.sysalix.app.media.audio.CallRingPolicy
import com.sysalix.app.media.audio.CallRingtone
import com.sysalix.app.media.audio.CallRingtoneKind
import com.sysalix.app.media.audio.EmergencyLeaseExpiry
import com.sysalix.app.media.audio.EmergencyRestoreVolumeStore
import com.sysalix.app.media.audio.EmergencyVolumeOverride
import com.sysalix.app.media.audio.GuestEmergencyCallPolicy
import com.sysalix.app.media.audio.GuestEmergencyIncoming
import com.sysalix.app.media.livekit.DirectVideoRendererHealthTracker
import com.sysalix.app.media.livekit.LocalMediaIntentWatermark
import com.sysalix.app.media.livekit.RemoteVideoRendererPool
import com.sysalix.app.service.SysaLixSessionService
import com.sysalix.app.ui.components.AdvancedSettingsUnlockUi
import com.sysalix.app.ui.components.StatusBannerPolicy
import com.sysalix.app.ui.components.VolumeStreamPolicy
import io.livekit.android.room.Room
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** View model for the Guest main screen: calls, pause, camera/audio and Host media receive. */
class GuestViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Process-wide services are reached through the application singleton, so this view model
     * shares them with the rest of the app rather than owning them.
     */
    private val app = SysaLixApp.get()
    private val deviceRepository = app.deviceRepository
    private val repository = app.repository
    private val liveKit = app.liveKitController
    /**
     * The lease is claimed when the view model is built, handed to startSession, and given back in
     * onCleared.
     */
    private val sessionLease = liveKit.claimSessionOwner()
    private val accessMonitor = app.accessMonitor
    private val sleepMode = app.sleepMode
    /**
     * Internal so the collectors and helpers in this package can reach it; it is stopped in
     * syncRingtone, in the call actions, and in onCleared.
     */
    internal val ringtone = CallRingtone()
    /**
     * Reports are launched in viewModelScope, so any still pending end when the screen is cleared.
     */
    private val eventReporter = DeviceEventReporter(repository, viewModelScope)
    private val audioManager = application.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * The first volume and max volume are read from the voice-call stream, the same stream that
     * setVolume and the emergency override write.
     */
    internal val _ui = MutableStateFlow(
        GuestUiState(
            volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL),
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
        ),
    )
    /**
     * Read-only view of _ui for the screen; every write goes through _ui in this class or its
     * internal collaborators.
     */
    val ui = _ui.asStateFlow()
    /**
     * Last computed emergency override state; it is the previous value fed to
     * EmergencyVolumeOverride.next and is read by setVolume and onCleared to see whether an
     * override is active.
     */
    private var emergencyVolume = EmergencyVolumeOverride.State()
    /**
     * Stores the volume to restore, together with the lease expiry, so
     * restoreEmergencyAfterProcessStart can pick the override up again after a process restart.
     */
    private val emergencyVolumeStore = EmergencyRestoreVolumeStore(application)
    /**
     * Set to the lease while a poll shows the emergency still targeted, and set to null otherwise;
     * it is the default lease for applyEmergencyVolume and the lease stored by setVolume.
     */
    internal var lastEmergencyLeaseIso: String? = null
    /**
     * At most one lease timer runs: armEmergencyLeaseExpiry cancels the old job before it starts a
     * new one.
     */
    private var emergencyLeaseJob: Job? = null
    /**
     * At most one call-expiry timer runs; armCallExpiry replaces it on every media state.
     */
    private var callExpiryJob: Job? = null

    /**
     * Held by launchGuarded, launchCallGuarded and the two Host receive setters, so their
     * repository calls and follow-up state changes never overlap.
     */
    private val actionMutex = Mutex()

    /**
     * Also cancelled and replaced by startGuestPoll, so a second call never leaves two collectors
     * running.
     */
    private var pollJob: Job? = null
    private var pauseTickJob: Job? = null
    private var mediaOffTickJob: Job? = null
    private var profileRefreshJob: Job? = null
    /**
     * Local tap value for Host video receive; null means no local intent has been recorded yet. It
     * is paired with the timestamp below.
     */
    private var hostVideoIncomingLocal: Boolean? = null
    /**
     * Timestamp of the last local video tap, compared with each snapshot's generatedAtEpochMs to
     * decide whether the local value still overrides the server value; 0 means no tap.
     */
    private var hostVideoIncomingAtMs: Long = 0L
    /**
     * Audio twin of the video intent fields, with the same null and zero meanings.
     */
    private var hostAudioIncomingLocal: Boolean? = null
    private var hostAudioIncomingAtMs: Long = 0L

    /**
     * Three coroutines start together: a one-shot startup sequence, and two endless collectors
     * that feed LiveKit UI state and sleep-mode UI state into this view model.
     */
    init {
        viewModelScope.launch {
            // A failed fetch of any kind turns into null, so startup falls back to the cached
            // profile and does not crash.
            val fetched = runCatching { deviceRepository.fetchProfile() }.getOrNull()
            // runCatching also catches the cancellation of a cleared screen, which must end here.
            ensureActive()
            // With no network and no cache, profile stays null and the copy below fills every
            // field with its default.
            val profile = fetched ?: deviceRepository.cachedProfile()
            // Keep retrying in the background whenever the live fetch failed, even if a cached profile exists.
            if (fetched == null) {
                // The retry only ever updates the profile and prefs flag; camera, pause and the
                // other fields are left to the media poll.
                startProfileRefreshRetry()
            }
            // Kiosk policy, update offer and receive priming only run with a real profile; a null
            // profile skips straight to the UI copy.
            if (profile != null) {
                app.kioskPolicy.applyProfile(profile)
                app.appUpdater.applyOffer(profile.androidUpdate)
                // Incoming audio is allowed only when the Guest is not paused, the microphone is
                // on and Host audio receive is on. For example, paused=false, microphone=true,
                // hostAudio=false gives false.
                liveKit.primeGuestReceiveState(
                    remoteVideoAllowed = profile.remoteVideoAllowed,
                    hostVideoIncomingEnabled = profile.hostVideoIncomingEnabled,
                    incomingAudioAllowed = !profile.paused &&
                        profile.microphoneEnabled &&
                        profile.hostAudioIncomingEnabled,
                    hostAudioIncomingEnabled = profile.hostAudioIncomingEnabled,
                )
                // Runs after priming, so taps the controller still holds from an earlier screen
                // override the profile values just primed.
                adoptHeldGuestReceive()
            }
            // Defaults for a missing profile: camera off, both intents on, not paused, remote and
            // Host receive on, receive prefs unavailable, empty public id, and no permission to
            // call the Host.
            _ui.value = _ui.value.copy(
                profile = profile,
                cameraEnabled = profile?.cameraEnabled ?: false,
                cameraIntent = profile?.cameraIntent ?: true,
                audioIntent = profile?.audioIntent ?: true,
                cameraRemainingSeconds =
                    TimedMediaCountdown.coalesceRemaining(
                        serverRemainingSeconds = profile?.cameraOffRemainingSeconds,
                        untilIso = profile?.cameraDisabledUntil,
                    ),
                audioRemainingSeconds =
                    TimedMediaCountdown.coalesceRemaining(
                        serverRemainingSeconds = profile?.audioOffRemainingSeconds,
                        untilIso = profile?.audioDisabledUntil,
                    ),
                cameraDisabledUntil = profile?.cameraDisabledUntil,
                audioDisabledUntil = profile?.audioDisabledUntil,
                cameraOffPresetMinutes = profile?.cameraOffPresetMinutes,
                audioOffPresetMinutes = profile?.audioOffPresetMinutes,
                paused = profile?.paused ?: false,
                pauseRemainingSeconds = profile?.pauseRemainingSeconds,
                remoteVideoAllowed = profile?.remoteVideoAllowed ?: true,
                hostVideoIncomingEnabled = profile?.hostVideoIncomingEnabled ?: true,
                hostAudioIncomingEnabled = profile?.hostAudioIncomingEnabled ?: true,
                hostReceivePrefsAvailable = profile?.hostReceivePrefsAvailable ?: false,
                publicId = profile?.publicId ?: "",
                canCallHost = profile?.member?.canCallHost == true,
                emergencyIncomingActive = false,
            )
            // Must run after the copy above, which resets emergencyIncomingActive to false.
            // applyEmergencyVolume sets it back to true when a persisted lease is still live, so
            // running this earlier would lose that flag.
            restoreEmergencyAfterProcessStart(
                profileTargeting = profile?.hostEmergencyIncomingAudioOverride ?: false,
            )
            // Tickers start only once the copy above has set paused, remaining seconds and until
            // times, because both sync functions read _ui.
            syncPauseTicker()
            syncMediaOffTicker()
            // The session service and role are set before startSession, and polling begins only
            // after the session has started.
            SysaLixSessionService.start(app)
            app.sessionRole = DeviceRole.GUEST
            liveKit.startSession(DeviceRole.GUEST, sessionLease)
            // From here on, media session states drive the UI through startGuestPoll.
            startGuestPoll()
        }
        // Runs for the life of the view model; each LiveKit UI state is handed to the collector
        // for this view model.
        viewModelScope.launch {
            liveKit.uiState.collect(MediaUiStateCollector(this@GuestViewModel))
        }
        // Sleep-mode UI changes are forwarded the same way, independent of the startup sequence.
        viewModelScope.launch {
            sleepMode.ui.collect(SleepUiStateCollector(this@GuestViewModel))
        }
    }

    /**
     * Retries the profile fetch with a delay computed from the attempt number, starting at 1,
     * until one fetch succeeds. A restart cancels any earlier loop.
     */
    private fun startProfileRefreshRetry() {
        profileRefreshJob?.cancel()
        profileRefreshJob = viewModelScope.launch {
            var attempt = 1
            while (isActive) {
                delay(GuestProfileRefreshPolicy.retryDelayMs(attempt))
                // If the job is cancelled during the fetch, runCatching turns that into null, but
                // isActive is then false, so the loop ends at its next check.
                val profile = runCatching { deviceRepository.fetchProfile() }.getOrNull()
                if (profile != null) {
                    applyRefreshedProfile(profile)
                    break
                }
                // The counter only grows on a failed attempt; it is never reset inside one loop.
                attempt += 1
            }
        }
    }

    /**
     * Applies a profile that arrives after startup; only profile and hostReceivePrefsAvailable
     * change in the UI, merged with the current flag by GuestProfileRefreshPolicy.
     */
    private fun applyRefreshedProfile(profile: DeviceProfile) {
        app.kioskPolicy.applyProfile(profile)
        app.appUpdater.applyOffer(profile.androidUpdate)
        _ui.update {
            it.copy(
                profile = profile,
                hostReceivePrefsAvailable = GuestProfileRefreshPolicy.hostReceivePrefsAvailable(
                    current = it.hostReceivePrefsAvailable,
                    fetched = profile.hostReceivePrefsAvailable,
                ),
            )
        }
    }

    /**
     * Collects only non-null media session states; each one is handed to the collector built for
     * this view model.
     */
    private fun startGuestPoll() {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            liveKit.mediaSessionState.filterNotNull().collect(MediaSessionStateCollector(this@GuestViewModel))
        }
    }

    /**
     * Adopts Host receive taps that the controller still holds. A held timestamp of 0 means
     * nothing is held for that stream, and both at 0 returns early.
     */
    private fun adoptHeldGuestReceive() {
        val videoMs = liveKit.heldGuestHostVideoAtMs()
        val audioMs = liveKit.heldGuestHostAudioAtMs()
        if (videoMs == 0L && audioMs == 0L) return
        // Each stream is adopted on its own. With videoMs=5000 and audioMs=0, only the video value
        // and timestamp are taken, and audio keeps its current UI value.
        val held = liveKit.heldGuestHostReceive()
        if (videoMs > 0L) {
            hostVideoIncomingLocal = held.videoIncoming
            hostVideoIncomingAtMs = videoMs
        }
        if (audioMs > 0L) {
            hostAudioIncomingLocal = held.audioIncoming
            hostAudioIncomingAtMs = audioMs
        }
        _ui.update {
            it.copy(
                hostVideoIncomingEnabled = if (videoMs > 0L) held.videoIncoming else it.hostVideoIncomingEnabled,
                hostAudioIncomingEnabled = if (audioMs > 0L) held.audioIncoming else it.hostAudioIncomingEnabled,
            )
        }
    }

    /**
     * Turns one polled media state into UI, emergency volume, update-safety, ringtone and timer
     * changes. UI is written before the emergency and timer steps so they read fresh values.
     */
    internal fun applyMediaState(state: MediaSessionState) {
        // Only an incoming call that CallRingPolicy still treats as live is kept; anything else
        // becomes null and stops the ringtone below.
        val incoming = CallRingPolicy.liveIncoming(state.incomingHostCall)
        // A pending outgoing call id is dropped once its expiry has passed, and then its expiry is
        // also written as null in the copy.
        val pendingCallId =
            state.pendingCallId?.takeIf {
                CallRingPolicy.stillRinging(state.pendingCallExpiresAt)
            }
        val hostTargeted = state.hostEmergencyIncomingAudioOverride
        val lease = state.hostEmergencyTransmission?.leaseExpiresAt
        // Combines the poll's targeting flag with the lease expiry, so a lease that has run out
        // counts as not targeted even if the poll still says it is.
        val emergencyLeaseActive =
            EmergencyLeaseExpiry.stillTargeted(
                pollTargeting = hostTargeted,
                leaseExpiresAtIso = lease,
            )
        // The profile member id comes first; when no profile member is known, the local LiveKit
        // member id is used.
        val guestId = _ui.value.profile?.member?.id ?: liveKit.localMemberId()
        val showHostInPrivateConversation =
            GuestPrivateConversationPolicy.showHostInPrivateConversation(
                isGrid = state.isGrid,
                focusedMemberId = state.focusedMemberId,
                selfMemberId = guestId,
            )
        Log.i(
            "SysaLixMedia",
            "privateConversation focusedMember=${state.focusedMemberId} guest=$guestId " +
                "visible=$showHostInPrivateConversation source=media_state isGrid=${state.isGrid}",
        )

        // Resolve the Host's video/audio receive prefs once, then reuse them in the state copy.
        val hostVideoIncoming = liveKit.resolveGuestHostVideoReceive(
            LocalMediaIntentWatermark.resolved(
                snapshotValue = state.hostVideoIncomingEnabled,
                localValue = hostVideoIncomingLocal,
                snapshotGeneratedAtMs = state.generatedAtEpochMs,
                localIntentAtMs = hostVideoIncomingAtMs,
            ),
        )
        val hostAudioIncoming = liveKit.resolveGuestHostAudioReceive(
            LocalMediaIntentWatermark.resolved(
                snapshotValue = state.hostAudioIncomingEnabled,
                localValue = hostAudioIncomingLocal,
                snapshotGeneratedAtMs = state.generatedAtEpochMs,
                localIntentAtMs = hostAudioIncomingAtMs,
            ),
        )
        // Keep pending taps authoritative until Central observes them.
        if (!LocalMediaIntentWatermark.shouldHold(state.generatedAtEpochMs, hostVideoIncomingAtMs)) {
            hostVideoIncomingLocal = hostVideoIncoming
        }
        if (!LocalMediaIntentWatermark.shouldHold(state.generatedAtEpochMs, hostAudioIncomingAtMs)) {
            hostAudioIncomingLocal = hostAudioIncoming
        }
        // One atomic update; a blank public id in the poll keeps the previous one, and an empty
        // banner result keeps whatever banner is already shown.
        _ui.update {
            it.copy(
                cameraEnabled = state.cameraEnabled,
                cameraIntent = state.cameraIntent,
                audioIntent = state.audioIntent,
                cameraRemainingSeconds =
                    TimedMediaCountdown.coalesceRemaining(
                        serverRemainingSeconds = state.cameraOffRemainingSeconds,
                        untilIso = state.cameraDisabledUntil,
                    ),
                audioRemainingSeconds =
                    TimedMediaCountdown.coalesceRemaining(
                        serverRemainingSeconds = state.audioOffRemainingSeconds,
                        untilIso = state.audioDisabledUntil,
                    ),
                cameraDisabledUntil = state.cameraDisabledUntil,
                audioDisabledUntil = state.audioDisabledUntil,
                cameraOffPresetMinutes = state.cameraOffPresetMinutes,
                audioOffPresetMinutes = state.audioOffPresetMinutes,
                paused = state.paused,
                pauseRemainingSeconds = state.pauseRemainingSeconds,
                hostPaused = state.hostPaused,
                hostCameraEnabled = state.hostCameraEnabled,
                hostMicrophoneEnabled = state.hostMicrophoneEnabled,
                hostVideoIncomingEnabled = hostVideoIncoming,
                hostAudioIncomingEnabled = hostAudioIncoming,
                remoteVideoAllowed = state.remoteVideoAllowed,
                publicId = state.publicId.ifBlank { it.publicId },
                banner = KioskStatusUi.retainWhenPollEmpty(operationalBanner(pendingCallId), it.banner),
                incomingCall = incoming,
                pendingCallId = pendingCallId,
                pendingCallExpiresAt =
                    if (pendingCallId != null) state.pendingCallExpiresAt else null,
                canCallHost =
                    GuestEmergencyCallPolicy.resolvePermission(
                        polled = state.canCallHost,
                        profileFallback = it.profile?.member?.canCallHost == true,
                    ),
                emergencyIncomingActive = emergencyLeaseActive,
                sleepModeOn = sleepMode.isSleeping,
                sleepModeHint = sleepMode.ui.value.roleHint,
                hostInPrivateConversation = showHostInPrivateConversation,
            )
        }
        // Applies or releases the volume override after the UI copy; it writes
        // emergencyIncomingActive again with the same value, along with the volume.
        applyEmergencyVolume(emergencyLeaseActive, lease)
        // An active lease re-arms its expiry timer on every poll, so a lease the server has
        // extended moves the timer along.
        if (emergencyLeaseActive) {
            lastEmergencyLeaseIso = lease
            armEmergencyLeaseExpiry(lease)
        } else {
            lastEmergencyLeaseIso = null
            emergencyLeaseJob?.cancel()
            // When the poll still targets this Guest but the lease is over, the emergency media is
            // torn down locally.
            if (hostTargeted) expireGuestEmergencyMedia()
        }
        // The last flag is true while any call is in play: a live incoming call, a non-blank
        // pending outgoing call, or a pending incoming emergency call from the Host.
        app.appUpdater.safety.setGuest(
            emergencyLeaseActive,
            state.emergencyActive,
            incoming != null ||
                !pendingCallId.isNullOrBlank() ||
                state.incomingHostEmergencyCall?.isPending == true,
        )
        // Timers and tickers run last so they read the state just written.
        syncRingtone(incoming)
        armCallExpiry(incoming, pendingExpiresAt = if (pendingCallId != null) state.pendingCallExpiresAt else null)
        syncPauseTicker()
        syncMediaOffTicker()
    }

    /**
     * Computes the next override state from the stream's live volume and the stored restore
     * volume, writes the stream only when the policy asks, then persists or clears the restore
     * volume.
     */
    internal fun applyEmergencyVolume(
        targeting: Boolean,
        leaseExpiresAt: String? = lastEmergencyLeaseIso,
    ) {
        // A negative max volume is treated as 0 for the policy, while the UI max is held at 1 or
        // more. So a reported max of 0 gives policy max 0 and UI max 1.
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
            .coerceAtLeast(0)
        val observed = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
        val previous = emergencyVolume
        val next = EmergencyVolumeOverride.next(
            targeting = targeting,
            currentVolume = observed,
            maxVolume = maxVolume,
            previous = previous,
            persistedSavedVolume = emergencyVolumeStore.savedVolume(),
        )
        // Skipping an unneeded write keeps the stream at a volume the user set.
        if (EmergencyVolumeOverride.shouldApplyStreamChange(previous, next)) {
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, next.effectiveVolume, 0)
        }
        emergencyVolume = next
        // While active, the restore volume is stored with the lease; the first state that is not
        // active clears the store.
        if (next.active) {
            next.restoredVolume?.let { emergencyVolumeStore.persist(it, leaseExpiresAt) }
        } else {
            emergencyVolumeStore.clear()
        }
        _ui.update {
            it.copy(
                volume = next.effectiveVolume,
                maxVolume = maxVolume.coerceAtLeast(1),
                emergencyIncomingActive = targeting,
            )
        }
    }

    /**
     * After a process restart, the override comes back if the stored lease is still live.
     * Otherwise, a leftover restore volume is applied once with targeting off, to return the
     * stream to it.
     */
    private fun restoreEmergencyAfterProcessStart(profileTargeting: Boolean) {
        val persistedLease = emergencyVolumeStore.leaseExpiresAt()
        // A stored lease alone counts as targeting here, so a restart can restore the override
        // even when the profile does not say so; the expiry check can still reject it.
        val persistedTargeting = EmergencyLeaseExpiry.stillTargeted(
            pollTargeting = profileTargeting || persistedLease != null,
            leaseExpiresAtIso = persistedLease,
        )
        if (persistedTargeting) {
            lastEmergencyLeaseIso = persistedLease
            applyEmergencyVolume(targeting = true, leaseExpiresAt = persistedLease)
            armEmergencyLeaseExpiry(persistedLease)
        } else if (emergencyVolumeStore.savedVolume() != null) {
            applyEmergencyVolume(targeting = false)
        }
    }

    /**
     * Reports whether incoming audio would be off without the emergency override. A null audio
     * countdown counts as 0, so it is not treated as a timed-off state.
     */
    private fun incomingWithoutEmergency(): Boolean = GuestEmergencyIncoming.withoutOverride(
        paused = _ui.value.paused,
        audioIntent = _ui.value.audioIntent,
        hostAudioIncomingEnabled = _ui.value.hostAudioIncomingEnabled,
        audioTimedOff = (_ui.value.audioRemainingSeconds ?: 0) > 0,
    )

    /**
     * Hands the non-emergency audio decision to the controller and clears the emergency flag in
     * sleep mode.
     */
    internal fun expireGuestEmergencyMedia() {
        liveKit.expireGuestEmergencyIncoming(incomingWithoutEmergency())
        sleepMode.setEmergencyActive(false)
    }

    /**
     * No job is armed when no delay can be derived from the lease; a lease ended by a poll cancels
     * the job, so it is not torn down twice.
     */
    private fun armEmergencyLeaseExpiry(leaseExpiresAtIso: String?) {
        // The old timer is cancelled even when the new lease yields no delay, so an old timer
        // never outlives the lease that replaced it.
        emergencyLeaseJob?.cancel()
        val delayMs = EmergencyLeaseExpiry.delayUntilExpiryMs(leaseExpiresAtIso) ?: return
        emergencyLeaseJob = viewModelScope.launch { expireEmergencyLeaseAfter(delayMs) }
    }

    /**
     * Yields the same text that callHost shows, so the banner stays while a pending call is alive.
     */
    private fun operationalBanner(pendingCallId: String?): String? =
        if (pendingCallId != null) "Calling Host…" else null

    /** Runs a 1-second ticker that counts down the pause while the Guest is paused. */
    private fun syncPauseTicker() {
        // Cancelled first so every call starts one fresh ticker; when not paused no ticker runs.
        pauseTickJob?.cancel()
        if (!_ui.value.paused) return
        pauseTickJob = viewModelScope.launch {
            while (isActive && _ui.value.paused) {
                delay(1000)
                // A pause with no remaining count keeps paused=true but stops ticking, waiting for
                // the next poll.
                val remaining = _ui.value.pauseRemainingSeconds ?: break
                // The pause ends on the tick that sees 1 or less. From 2 seconds: the first tick
                // writes 1, and the next clears the pause and resumes media locally, without a
                // repository call.
                if (remaining <= 1) {
                    _ui.update {
                        it.copy(
                            paused = false,
                            pauseRemainingSeconds = null,
                            remoteVideoAllowed = true,
                            banner = null,
                        )
                    }
                    liveKit.applyLocalGuestPause(false, _ui.value.audioIntent, _ui.value.cameraIntent)
                } else {
                    _ui.update { it.copy(pauseRemainingSeconds = remaining - 1) }
                }
            }
        }
    }

    /** Ticks the timed camera/audio-off countdowns once per second until both have run out. */
    private fun syncMediaOffTicker() {
        // A countdown exists when either remaining value is visible or either until time is set,
        // so an until time alone is enough to tick.
        mediaOffTickJob?.cancel()
        val hasCountdown = TimedMediaCountdown.visibleRemaining(_ui.value.cameraRemainingSeconds) != null ||
            TimedMediaCountdown.visibleRemaining(_ui.value.audioRemainingSeconds) != null ||
            !_ui.value.cameraDisabledUntil.isNullOrBlank() ||
            !_ui.value.audioDisabledUntil.isNullOrBlank()
        if (!hasCountdown) return
        mediaOffTickJob = viewModelScope.launch {
            while (isActive) {
                delay(1000)
                // A single snapshot is read and written back whole, so both countdowns move
                // together in each tick.
                val current = _ui.value
                val cameraRemaining = TimedMediaCountdown.displayTick(
                    current.cameraRemainingSeconds, current.cameraDisabledUntil,
                )
                val audioRemaining = TimedMediaCountdown.displayTick(
                    current.audioRemainingSeconds, current.audioDisabledUntil,
                )
                // An until time is cleared as soon as its countdown reaches null, so the next sync
                // sees no countdown from it.
                _ui.value = current.copy(
                    cameraRemainingSeconds = cameraRemaining,
                    audioRemainingSeconds = audioRemaining,
                    cameraDisabledUntil = if (cameraRemaining == null) null else current.cameraDisabledUntil,
                    audioDisabledUntil = if (audioRemaining == null) null else current.audioDisabledUntil,
                )
                // The loop ends only when both countdowns are over; one still running keeps the
                // ticker alive.
                if (cameraRemaining == null && audioRemaining == null) break
            }
        }
    }

    /**
     * Starts the ringtone with the call id for a live incoming call; otherwise stops it only if it
     * is ringing, with reason "backend-cleared".
     */
    private fun syncRingtone(normal: IncomingHostCall?) {
        when {
            normal != null -> ringtone.start(normal.id, CallRingtoneKind.Call)
            ringtone.isRinging() -> ringtone.stop("backend-cleared")
        }
    }

    /**
     * Arms one timer for the sooner of the incoming and pending expiries. For example, 30 s and 12
     * s gives 12 s; with neither, the old job is cancelled and nothing is armed.
     */
    internal fun armCallExpiry(
        incoming: IncomingHostCall?,
        pendingExpiresAt: String? = null,
    ) {
        callExpiryJob?.cancel()
        val delayMs =
            listOfNotNull(
                CallRingPolicy.delayUntilExpiryMs(incoming?.expiresAt),
                CallRingPolicy.delayUntilExpiryMs(pendingExpiresAt),
            ).minOrNull() ?: return
        callExpiryJob = viewModelScope.launch { expireCallAfter(delayMs) }
    }

    /**
     * The repository call comes first; if it throws, launchGuarded shows the error and none of the
     * local changes below happen.
     */
    fun setCamera(enabled: Boolean? = null, offMinutes: Int? = null) {
        launchGuarded {
            repository.setDeviceCamera(enabled, offMinutes)
            // A null enabled counts as off. While paused the camera stays off even when the intent
            // is on.
            val turnedOn = enabled == true
            // offMinutes=5 gives 300 remaining seconds and an until time computed locally, shown
            // before the next poll confirms it.
            val optimisticDisabledUntil = offMinutes?.let { TimedMediaCountdown.optimisticUntilIso(it) }
            val cameraEnabled = turnedOn && !_ui.value.paused
            _ui.value = _ui.value.copy(
                cameraEnabled = cameraEnabled,
                cameraIntent = turnedOn,
                cameraRemainingSeconds = offMinutes?.times(60),
                cameraOffPresetMinutes = offMinutes,
                cameraDisabledUntil = optimisticDisabledUntil,
                banner = null,
                cameraMenuOpen = false,
            )
            syncMediaOffTicker()
            liveKit.applyLocalCameraIntent(cameraEnabled)
        }
    }

    /**
     * Same flow as setCamera; the paused flag is passed to the controller and not folded into the
     * intent.
     */
    fun setAudio(enabled: Boolean? = null, offMinutes: Int? = null) {
        launchGuarded {
            repository.setDeviceAudio(enabled, offMinutes)
            val turnedOn = enabled == true
            val optimisticDisabledUntil = offMinutes?.let { TimedMediaCountdown.optimisticUntilIso(it) }
            _ui.value = _ui.value.copy(
                audioIntent = turnedOn,
                audioRemainingSeconds = offMinutes?.times(60),
                audioOffPresetMinutes = offMinutes,
                audioDisabledUntil = optimisticDisabledUntil,
                banner = null,
                audioMenuOpen = false,
            )
            syncMediaOffTicker()
            liveKit.applyLocalAudioIntent(turnedOn, _ui.value.paused)
        }
    }

    /** Guest preference for receiving Host video; applied optimistically and rolled back on failure. */
    fun setHostVideoIncoming(enabled: Boolean) {
        // The prior value is captured and the UI changed before the network call, so the toggle
        // reacts at once. The tap timestamp from the controller becomes the watermark that
        // applyMediaState respects.
        val priorEnabled = _ui.value.hostVideoIncomingEnabled
        hostVideoIncomingAtMs = liveKit.beginGuestHostVideoReceiveTap(enabled)
        hostVideoIncomingLocal = enabled
        _ui.value = _ui.value.copy(hostVideoIncomingEnabled = enabled, cameraMenuOpen = false)
        viewModelScope.launch {
            // Shares the action mutex, so this post waits behind any running action.
            actionMutex.withLock {
                try {
                    repository.setHostVideoIncoming(enabled)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Exception) {
                    val restoredAt =
                        liveKit.rollBackGuestHostVideoReceive(
                            enabled = enabled,
                            previous = priorEnabled,
                        )
                    // Only when the controller returns a restore timestamp are the local intent,
                    // watermark and UI put back; a null result leaves them as they are.
                    if (restoredAt != null) {
                        hostVideoIncomingLocal = priorEnabled
                        hostVideoIncomingAtMs = restoredAt
                        _ui.value = _ui.value.copy(hostVideoIncomingEnabled = priorEnabled)
                    }
                    showError(error)
                    return@launch
                }
                // After a successful post the controller is told, then a refresh is attempted; a
                // failed refresh shows an error but keeps the new value.
                liveKit.guestHostVideoReceivePosted(enabled)
                runCatching { liveKit.refreshMediaState() }.onFailure(::showError)
            }
        }
    }

    /** Guest preference for receiving Host audio; applied optimistically and rolled back on failure. */
    fun setHostAudioIncoming(enabled: Boolean) {
        // Audio twin of setHostVideoIncoming, with the same optimistic update, rollback and
        // refresh.
        val priorEnabled = _ui.value.hostAudioIncomingEnabled
        hostAudioIncomingAtMs = liveKit.beginGuestHostAudioReceiveTap(enabled)
        hostAudioIncomingLocal = enabled
        _ui.value = _ui.value.copy(hostAudioIncomingEnabled = enabled, audioMenuOpen = false)
        viewModelScope.launch {
            actionMutex.withLock {
                try {
                    repository.setHostAudioIncoming(enabled)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Exception) {
                    val restoredAt =
                        liveKit.rollBackGuestHostAudioReceive(
                            enabled = enabled,
                            previous = priorEnabled,
                        )
                    if (restoredAt != null) {
                        hostAudioIncomingLocal = priorEnabled
                        hostAudioIncomingAtMs = restoredAt
                        _ui.value = _ui.value.copy(hostAudioIncomingEnabled = priorEnabled)
                    }
                    showError(error)
                    return@launch
                }
                liveKit.guestHostAudioReceivePosted(enabled)
                runCatching { liveKit.refreshMediaState() }.onFailure(::showError)
            }
        }
    }

    /**
     * A new pause is shown locally as 600 seconds with remote video blocked until the poll gives
     * the real remaining time.
     */
    fun startPause() {
        launchGuarded {
            repository.startPause()
            _ui.value = _ui.value.copy(
                paused = true,
                pauseRemainingSeconds = 600,
                remoteVideoAllowed = false,
                banner = null,
            )
            // The ticker starts only after paused is true, since syncPauseTicker returns early
            // otherwise.
            syncPauseTicker()
            liveKit.applyLocalGuestPause(true, _ui.value.audioIntent, _ui.value.cameraIntent)
        }
    }

    /**
     * Clears the pause locally after the server accepts it; the sync then cancels the ticker.
     */
    fun resumePause() {
        launchGuarded {
            repository.resumePause()
            _ui.value = _ui.value.copy(
                paused = false,
                pauseRemainingSeconds = null,
                remoteVideoAllowed = true,
                banner = null,
            )
            syncPauseTicker()
            liveKit.applyLocalGuestPause(false, _ui.value.audioIntent, _ui.value.cameraIntent)
        }
    }

    /** Extend/shorten the active pause; capped at 30 minutes, and reaching zero ends the pause. */
    fun adjustPause(minutes: Int) {
        // With no known remaining time, 600 seconds is assumed. For example, 120 s with -3 minutes
        // gives -60, which ends the pause; 1500 s with +10 minutes gives 2100, capped to 1800.
        launchGuarded {
            repository.adjustPause(minutes)
            val current = _ui.value.pauseRemainingSeconds ?: 600
            val adjusted = (current + minutes * 60).coerceAtMost(1800)
            if (adjusted <= 0) {
                _ui.value = _ui.value.copy(
                    paused = false, pauseRemainingSeconds = null, remoteVideoAllowed = true, banner = null,
                )
                liveKit.applyLocalGuestPause(false, _ui.value.audioIntent, _ui.value.cameraIntent)
            } else {
                // A positive result also sets paused=true, so adjusting can restart a pause the UI
                // had already ended.
                _ui.value = _ui.value.copy(paused = true, pauseRemainingSeconds = adjusted, banner = null)
            }
            syncPauseTicker()
        }
    }

    /**
     * Picks the action from the current UI state at tap time.
     */
    fun togglePause() {
        if (_ui.value.paused) resumePause() else startPause()
    }

    fun callHost() {
        // The pending call id and expiry come from the server response, and the banner matches
        // operationalBanner, so the next poll keeps it.
        launchCallGuarded("create") {
            val call = repository.guestCall()
            Log.i("SysaLixCall", "call=${call.callId} action=create status=${call.status}")
            _ui.value = _ui.value.copy(
                pendingCallId = call.callId,
                pendingCallExpiresAt = call.expiresAt,
                banner = "Calling Host…",
            )
        }
    }

    fun stopCall() {
        // Without a pending call there is nothing to cancel, and no coroutine starts.
        val callId = _ui.value.pendingCallId ?: return
        launchCallGuarded("cancel", callId) {
            val result = repository.guestCancelCall(callId)
            Log.i("SysaLixCall", "call=$callId action=cancel status=${result.status}")
            // The pending call is cleared only when the server reports a final status or
            // cancelled=true; otherwise the next poll decides.
            if (CallActionStatus.isTerminal(result.status) || result.cancelled == true) {
                ringtone.stop("cancel")
                _ui.value =
                    _ui.value.copy(
                        pendingCallId = null,
                        pendingCallExpiresAt = null,
                        banner = null,
                    )
            }
        }
    }

    /** Answers the incoming Host call and turns on receiving Host video and audio. */
    fun answerIncoming() {
        // The incoming id is read at tap time; a call already cleared by a poll makes this a
        // no-op.
        val id = _ui.value.incomingCall?.id ?: return
        launchCallGuarded("answer", id) {
            val result = repository.guestAnswerIncoming(id)
            Log.i("SysaLixCall", "call=$id action=answer status=${result.status}")
            // On acceptance, both intents and both Host receive prefs are turned on, and pause is
            // lifted in the UI.
            if (CallActionStatus.isAccepted(result.status)) {
                ringtone.stop("answer")
                _ui.value =
                    _ui.value.copy(
                        cameraIntent = true,
                        audioIntent = true,
                        paused = false,
                        hostVideoIncomingEnabled = true,
                        hostAudioIncomingEnabled = true,
                        incomingCall = null,
                        banner = null,
                    )
                hostVideoIncomingLocal = true
                hostAudioIncomingLocal = true
                // Holds are released first, so the timestamps returned by the apply calls become
                // the new watermarks for both streams.
                liveKit.releaseGuestHostReceiveHolds()
                hostVideoIncomingAtMs = liveKit.applyGuestHostVideoReceive(true)
                hostAudioIncomingAtMs = liveKit.applyGuestHostAudioReceive(true)
                liveKit.activateAnsweredCallMedia(id)
            }
        }
    }

    /**
     * The incoming call is cleared only on a final status or dismissed=true, as in stopCall.
     */
    fun dismissIncoming() {
        val id = _ui.value.incomingCall?.id ?: return
        launchCallGuarded("dismiss", id) {
            val result = repository.guestDismissIncoming(id)
            Log.i("SysaLixCall", "call=$id action=dismiss status=${result.status}")
            if (CallActionStatus.isTerminal(result.status) || result.dismissed == true) {
                ringtone.stop("dismiss")
                _ui.value = _ui.value.copy(incomingCall = null)
            }
        }
    }

    /**
     * Flips the drawer flag from its current value.
     */
    fun toggleDrawer() {
        _ui.value = _ui.value.copy(drawerOpen = !_ui.value.drawerOpen)
    }

    /**
     * Sleep mode is changed and the controller told at once; the chosen mode is then persisted in
     * the background.
     */
    fun toggleSleepMode() {
        val selection = sleepMode.toggleManual()
        _ui.update {
            it.copy(
                sleepModeOn = sleepMode.isSleeping,
                sleepModeHint = sleepMode.ui.value.roleHint,
            )
        }
        liveKit.notifySleepModeChanged()
        persistDeviceSleepManual(selection)
    }

    private fun persistDeviceSleepManual(mode: String) {
        viewModelScope.launch {
            // A failed save is only logged; the local sleep state is not rolled back.
            runCatching { repository.setDeviceSleepManual(mode) }.onFailure { error ->
                Log.w("SysaLixSleep", "persist sleep_manual=$mode failed: ${error.message}")
            }
        }
    }

    fun closeDrawer() {
        _ui.value = _ui.value.copy(drawerOpen = false)
    }

    /**
     * The camera menu, audio menu and volume popover are mutually exclusive: opening one closes
     * the other two.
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

    /**
     * Closes all three dock popovers at once.
     */
    fun dismissDockPopovers() {
        _ui.value =
            _ui.value.copy(
                cameraMenuOpen = false,
                audioMenuOpen = false,
                volumeExpanded = false,
            )
    }

    /**
     * The value is first coerced against the UI max volume.
     */
    fun setVolume(value: Int) {
        val coerced = VolumeStreamPolicy.coerceVolume(value, _ui.value.maxVolume)
        if (emergencyVolume.active) {
            // During an emergency override the stream stays at max; only the volume to restore afterwards changes.
            emergencyVolume =
                EmergencyVolumeOverride.withRestoredVolume(
                    emergencyVolume,
                    coerced,
                    _ui.value.maxVolume,
                )
            // The new restore volume is stored with the current lease, so it survives a process
            // restart.
            emergencyVolume.restoredVolume?.let {
                emergencyVolumeStore.persist(it, lastEmergencyLeaseIso)
            }
            // The UI keeps showing max volume during the override, whatever the user chose.
            _ui.update { it.copy(volume = _ui.value.maxVolume) }
            return
        }
        // Outside an override the stream and the UI both take the coerced value.
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, coerced, 0)
        _ui.update { it.copy(volume = coerced) }
    }

    /**
     * Success sets the unlocked flag and banner; any failure goes through showError, which may let
     * the access monitor absorb it.
     */
    fun unlockAdvancedSettings(pin: String) {
        viewModelScope.launch {
            val result = runCatching { repository.unlockAdvancedSettings(pin) }
            if (result.isSuccess) {
                _ui.value = _ui.value.copy(
                    advancedUnlocked = true,
                    banner = "Advanced settings unlocked",
                )
            }
            result.onFailure(::showError)
        }
    }

    /**
     * The lock is local only; the banner is passed through AdvancedSettingsUnlockUi.
     */
    fun lockAdvancedSettings() {
        _ui.value = _ui.value.copy(
            advancedUnlocked = false,
            banner = AdvancedSettingsUnlockUi.bannerAfterLock(_ui.value.banner),
        )
    }

    /**
     * onSuccess runs in viewModelScope only after the repository accepts the PIN.
     */
    fun unlockKioskExit(pin: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            val result = runCatching { repository.unlockKioskExit(pin) }
            if (result.isSuccess) onSuccess()
            result.onFailure(::showError)
        }
    }

    /** Shows the kiosk transition message in the banner. */
    fun applyKioskTransition(result: KioskTransitionResult) {
        _ui.value = _ui.value.copy(banner = result.message)
    }

    /**
     * Clears enrolment and closes the drawer.
     */
    fun resetEnrolment() {
        repository.clearEnrolment()
        closeDrawer()
    }

    /**
     * Runs a call action, then always reconciles. It logs any error, refreshes media state, works
     * out whether anything still rings from the UI, and stops the ringtone if not. It shows the
     * error only when CallActionStatus allows it.
     */
    private fun launchCallGuarded(
        action: String,
        callId: String? = null,
        block: suspend () -> Unit,
    ) {
        viewModelScope.launch {
            actionMutex.withLock {
                val actionError = runCatching { block() }.exceptionOrNull()
                if (actionError != null) {
                    Log.i(
                        "SysaLixCall",
                        "call=${callId ?: _ui.value.incomingCall?.id ?: _ui.value.pendingCallId} " +
                            "action=$action result=error http=${(actionError as? ApiException)?.httpCode} " +
                            "detail=${UserFacingErrors.diagnosticDetail(actionError)}",
                    )
                }
                // A refresh failure is only logged; it never reaches the banner.
                runCatching { liveKit.refreshMediaState() }.onFailure { reconcileError ->
                    Log.i(
                        "SysaLixCall",
                        "call=${callId ?: "?"} action=$action result=reconcile_error " +
                            "detail=${UserFacingErrors.diagnosticDetail(reconcileError)}",
                    )
                }
                // Ringing is judged from the UI after the refresh, with no extra emergency call
                // and an empty list.
                val stillRinging =
                    CallActionStatus.stillRingingSnapshot(
                        _ui.value.incomingCall,
                        _ui.value.pendingCallId,
                        _ui.value.pendingCallExpiresAt,
                        null,
                        emptyList(),
                    )
                Log.i(
                    "SysaLixCall",
                    "call=${callId ?: "?"} action=$action reconcile ringing=$stillRinging " +
                        "incoming=${_ui.value.incomingCall?.id} pending=${_ui.value.pendingCallId}",
                )
                if (!stillRinging) {
                    ringtone.stop("reconcile")
                }
                if (CallActionStatus.shouldSurfaceActionError(
                        actionFailed = actionError != null,
                        stillRinging = stillRinging,
                    )
                ) {
                    showError(actionError!!)
                }
            }
        }
    }

    /**
     * Runs a plain action under the mutex; any failure goes to showError.
     */
    private fun launchGuarded(block: suspend () -> Unit) {
        viewModelScope.launch {
            actionMutex.withLock {
                runCatching { block() }.onFailure(::showError)
            }
        }
    }

    /**
     * When the access monitor takes the failure, no event is reported and the banner is left
     * unchanged.
     */
    private fun showError(error: Throwable) {
        if (accessMonitor.recordFailure(error)) return
        // Each failure the monitor does not take is reported once as a warning, with diagnostic
        // detail, before the user-facing message is shown.
        eventReporter.report(
            code = "UI_ACTION_FAILED",
            summary = "Guest action failed",
            category = "app",
            severity = "WARN",
            metadata = mapOf("detail" to UserFacingErrors.diagnosticDetail(error)),
        )
        _ui.value = _ui.value.copy(banner = UserFacingErrors.message(error))
    }

    /** Clears the banner when [StatusBannerPolicy] says it may expire for [message]. */
    fun expireTransientBanner(message: String) {
        // Clears the banner only when the policy matches it against the given message, so a newer
        // banner is not cleared by an old timer.
        if (!StatusBannerPolicy.shouldExpire(_ui.value.banner, message)) return
        _ui.value = _ui.value.copy(banner = null)
    }

    /**
     * Null when the controller has no room.
     */
    fun room(): Room? = liveKit.roomOrNull()

    /**
     * Renderer pool and health tracker come straight from the controller for the video views.
     */
    fun rendererPool(): RemoteVideoRendererPool = liveKit.rendererPool()
    fun guestDirectVideoHealthTracker(): DirectVideoRendererHealthTracker = liveKit.guestDirectVideoHealthTracker()

    /** Guest dashboard reconnect: restart reconnect now and refresh the profile. */
    fun retryMedia() {
        // Reconnect starts at once; the profile fetch runs after it, and a failed fetch is
        // ignored.
        liveKit.retryNow()
        viewModelScope.launch {
            val profile = runCatching { deviceRepository.fetchProfile() }.getOrNull()
            if (profile != null) {
                // A manual retry supersedes the automatic background retry.
                profileRefreshJob?.cancel()
                applyRefreshedProfile(profile)
            }
        }
    }

    /**
     * The volume is restored before teardown so the stream does not stay at max. Timers and the
     * ringtone are stopped, then the session lease is given back before super.onCleared.
     */
    override fun onCleared() {
        if (emergencyVolume.active) applyEmergencyVolume(targeting = false)
        pollJob?.cancel()
        pauseTickJob?.cancel()
        mediaOffTickJob?.cancel()
        callExpiryJob?.cancel()
        emergencyLeaseJob?.cancel()
        ringtone.stop("cleared")
        liveKit.releaseSessionOwner(sessionLease)
        super.onCleared()
    }
}
