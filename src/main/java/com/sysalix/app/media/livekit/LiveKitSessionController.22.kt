package com.sysalix.app.media.livekit

import android.content.Context
import com.sysalix.app.domain.model.DeviceRole
import com.sysalix.app.domain.model.MediaSessionState
import com.sysalix.app.domain.model.SessionMode
import com.sysalix.app.feature.guest.GuestHostCameraRecovery
import com.sysalix.app.kiosk.KioskPolicyManager
import com.sysalix.app.media.audio.AudioDiagnostics
import com.sysalix.app.media.audio.SysaLixMediaPolicy
import com.sysalix.app.media.audio.LocalIncomingAudioIntent
import com.sysalix.app.media.sleep.SleepModeCoordinator
import com.sysalix.app.update.AppUpdateCoordinator
import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LiveKitSessionController(
    private val appContext: Context,
    private val sleepMode: SleepModeCoordinator?,
    private val kioskPolicy: KioskPolicyManager?,
    private val appUpdater: AppUpdateCoordinator?,
    private val scope: CoroutineScope
) {

    private val _uiState = MutableStateFlow(MediaUiState())

    val audioDiagnostics = AudioDiagnostics()

    private var role: DeviceRole = DeviceRole.GUEST
    private var isGrid = false
    private var guestMetaByIdentity: Map<String, Pair<String, String>> = emptyMap()
    private var incomingAudioAllowed = false
    private var remoteVideoAllowed = false
    private var hostCameraEnabled = false
    private var lastHostAudioIncomingEnabled = false
    private var lastHostVideoIncomingEnabled = false
    private val hostAudioReceiveHold = ReceiveIntentHold()
    private var emergencyMemberIds: Set<String> = emptySet()
    private var guestRosterMediaByIdentity: Map<String, HostGuestDirectoryEntry> = emptyMap()

    private var room: Room? = null
    private var localIdentity: String? = null
    private var hostIdentity: String? = null
    private var focusedMemberId: String? = null
    private var devicePaused = false
    private var hostNetworkPaused = false
    private var guestEmergencyActive = false
    private var hostEmergencyAudioOverride = false
    private var hostEmergencyMicOverride = false
    private var lastLocalPaused: Boolean? = null
    private var lastLocalPauseAtMs = 0L
    private var lastLocalAudioOn: Boolean? = null
    private var lastLocalAudioAtMs = 0L
    private var lastLocalCameraOn: Boolean? = null
    private var lastLocalCameraAtMs = 0L
    private var lastHostAudioIncomingAtMs = 0L
    private var lastHostVideoIncomingAtMs = 0L

    private fun applyMediaState(state: MediaSessionState) {
        if (state.pendingCommands.isNotEmpty()) {
            // Pending commands are processed in their own coroutine and not awaited. The rest of
            // this snapshot is applied before they finish.
            scope.launch {
                processPendingCommands(state.pendingCommands.map { it.toCommandDto() })
            }
        }
        state.kioskEnabled?.let { kioskPolicy?.applyConfigured(it) }
        // A connection attempt in progress also counts as busy for the update gate.
        val currentPhase = _uiState.value.phase
        // Three busy flags go to the update gate: any emergency activity, an incoming or pending
        // call, and connecting or reconnecting.
        appUpdater?.safety?.setMedia(
            state.hostEmergencyIncomingAudioOverride || state.emergencyActive ||
                state.hostEmergencyTransmission?.isActive == true ||
                state.hostEmergencyCall?.isPending == true ||
                state.incomingHostEmergencyCall?.isPending == true,
            state.incomingHostCall != null || !state.pendingCallId.isNullOrBlank(),
            currentPhase == ConnectionPhase.Connecting || currentPhase == ConnectionPhase.Reconnecting
        )
        // The host keeps its own focus and layout choice. A guest takes them from the snapshot,
        // and any mode other than FOCUS counts as grid.
        if (role != DeviceRole.HOST) {
            focusedMemberId = state.focusedMemberId
            isGrid = state.isGrid || state.mode != SessionMode.FOCUS
        }
        // A snapshot without a host identity keeps the last known one.
        hostIdentity = state.hostIdentity ?: hostIdentity
        if (role == DeviceRole.HOST) {
            // The host merges guest entries into what it already has. A guest replaces its map
            // wholesale.
            guestMetaByIdentity = HostGuestMediaFlagMerge.mergeIdentityMeta(guestMetaByIdentity, state.guests)
            guestRosterMediaByIdentity = HostGuestMediaFlagMerge.mergeRosterCameraFlags(guestRosterMediaByIdentity, state.guests)
        } else {
            // If two guests share an identity, associateBy keeps the later one.
            guestMetaByIdentity = state.guests.associateBy({ it.identity }, { it.memberId to it.displayName })
        }
        emergencyMemberIds = state.emergencyMemberIds.toSet()
        guestEmergencyActive = role == DeviceRole.GUEST && state.emergencyActive

        val policyAt = state.generatedAtEpochMs
        val userOptimisticPause = LocalMediaIntentWatermark.shouldHold(policyAt, lastLocalPauseAtMs)
        val userOptimisticAudio = LocalMediaIntentWatermark.shouldHold(policyAt, lastLocalAudioAtMs)
        val audioIncomingHeld = hostAudioReceiveHold.isHolding()
        val hostAudioIncomingFromSnapshot = resolveGuestHostAudioReceive(
            LocalMediaIntentWatermark.resolved(
                snapshotValue = state.hostAudioIncomingEnabled,
                lastLocalValue = lastHostAudioIncomingEnabled,
                generatedAtEpochMs = policyAt,
                lastLocalAtMs = lastHostAudioIncomingAtMs
            )
        )
        val hostVideoIncomingFromSnapshot = resolveGuestHostVideoReceive(
            LocalMediaIntentWatermark.resolved(
                snapshotValue = state.hostVideoIncomingEnabled,
                lastLocalValue = lastHostVideoIncomingEnabled,
                generatedAtEpochMs = policyAt,
                lastLocalAtMs = lastHostVideoIncomingAtMs
            )
        )
        // Store the resolved values, not the raw snapshot values. The next snapshot is then
        // compared against what this device actually settled on.
        lastHostAudioIncomingEnabled = hostAudioIncomingFromSnapshot
        lastHostVideoIncomingEnabled = hostVideoIncomingFromSnapshot
        val audioIncomingUserOptimistic =
            audioIncomingHeld || LocalMediaIntentWatermark.shouldHold(policyAt, lastHostAudioIncomingAtMs)
        // While a recent local pause intent is being held, the snapshot's pause flags are ignored.
        // If lastLocalPaused is null, both pause fields keep their previous values. On a guest,
        // the local pause never overrides hostNetworkPaused.
        if (!userOptimisticPause) {
            hostNetworkPaused = when (role) {
                DeviceRole.HOST -> state.paused
                DeviceRole.GUEST -> state.hostPaused
                else -> false
            }
            devicePaused = state.paused
        } else {
            lastLocalPaused?.let {
                devicePaused = it
                if (role == DeviceRole.HOST) hostNetworkPaused = it
            }
        }
        hostEmergencyAudioOverride = role == DeviceRole.GUEST && state.hostEmergencyIncomingAudioOverride
        val rawCameraEnabled = when (role) {
            // On the host, an active emergency video override turns the camera on even when the
            // camera flag is off.
            DeviceRole.HOST -> state.cameraEnabled || state.emergencyVideoOverrideActive
            DeviceRole.GUEST -> state.cameraEnabled
            else -> false
        }
        val cameraEnabled = LocalMediaIntentWatermark.resolved(
            snapshotValue = rawCameraEnabled,
            lastLocalValue = lastLocalCameraOn,
            generatedAtEpochMs = policyAt,
            lastLocalAtMs = lastLocalCameraAtMs
        )
        val rawMicrophoneEnabled = when (role) {
            DeviceRole.HOST, DeviceRole.GUEST -> state.microphoneEnabled
            else -> false
        }
        // A paused device never enables the microphone, whatever the local or snapshot intent.
        val microphoneEnabled = LocalMediaIntentWatermark.resolved(
            snapshotValue = rawMicrophoneEnabled,
            lastLocalValue = lastLocalAudioOn,
            generatedAtEpochMs = policyAt,
            lastLocalAtMs = lastLocalAudioAtMs
        ) && !devicePaused
        val wantCameraPublish = SysaLixMediaPolicy.shouldPublishLocalMedia(
            controlAllowsPublish = cameraEnabled,
            hostPaused = hostNetworkPaused,
            emergencyVideoOverrideActive = role == DeviceRole.HOST && state.emergencyVideoOverrideActive
        )
        // The emergency video override never applies to the microphone.
        val wantMicPublish = SysaLixMediaPolicy.shouldPublishLocalMedia(
            controlAllowsPublish = microphoneEnabled,
            hostPaused = hostNetworkPaused,
            emergencyVideoOverrideActive = false
        )

        // Apply the schedule and the emergency flag to sleep mode before the publish and
        // incoming-audio gates are asked. The gates then see this snapshot's values rather than
        // the previous one's.
        sleepMode?.applySchedule(state.sleepSchedule, reason = "media_state")
        sleepMode?.setEmergencyActive(
            when (role) {
                DeviceRole.HOST -> state.hostEmergencyTransmission != null
                DeviceRole.GUEST -> state.hostEmergencyIncomingAudioOverride
                else -> false
            }
        )
        // Without sleep mode, the wanted publish state is used unchanged.
        val shouldPublishCamera = sleepMode?.publishCameraAllowed(wantCameraPublish) ?: wantCameraPublish
        val shouldPublishMic = sleepMode?.publishMicAllowed(wantMicPublish) ?: wantMicPublish
        // When the intent comes from a local action, lastLocalAudioOn takes the place of the
        // snapshot's microphone flag. If it is null, the snapshot flag is used.
        val requestedIncomingAudio = if (userOptimisticAudio || audioIncomingUserOptimistic) {
            // A fresh local intent or an active hold: derive incoming audio from local intent
            // instead of the snapshot's effective value.
            LocalIncomingAudioIntent.allowed(
                isGuest = role == DeviceRole.GUEST,
                microphoneEnabled = if (userOptimisticAudio) lastLocalAudioOn ?: state.microphoneEnabled else state.microphoneEnabled,
                devicePaused = devicePaused,
                hostAudioIncomingEnabled = hostAudioIncomingFromSnapshot,
                hostPaused = hostNetworkPaused,
                hostEmergencyAudioOverride = hostEmergencyAudioOverride
            )
        } else {
            // A host pause silences incoming audio unless the host emergency audio override is on.
            // Otherwise the snapshot's effective value is used as given.
            if (hostNetworkPaused && !hostEmergencyAudioOverride) false else state.audioIncomingEffective
        }
        incomingAudioAllowed = sleepMode?.incomingAudioAllowed(requestedIncomingAudio) ?: requestedIncomingAudio
        // During a held local pause, remoteVideoAllowed keeps its last value.
        if (!userOptimisticPause) remoteVideoAllowed = state.remoteVideoAllowed
        // Capture the old value before it is reassigned. The guest video recovery below compares
        // the old and new host-camera flags.
        val previousHostCameraEnabled = hostCameraEnabled
        // Only a guest updates hostCameraEnabled from the backend. The host keeps its current
        // value.
        hostCameraEnabled = when (role) {
            DeviceRole.GUEST -> GuestHostCameraRecovery.hostCameraFromBackend(state.hostCameraEnabled)
            else -> hostCameraEnabled
        }
        _uiState.update { ui ->
            ui.copy(
                hostCameraEnabled = hostCameraEnabled,
                videoReceiveAllowed = hostVideoIncomingFromSnapshot,
                audioMuted = state.audioMuted,
                videoDisabled = state.videoDisabled,
                focusedMemberId = if (role == DeviceRole.HOST) focusedMemberId else state.focusedMemberId,
                isGrid = if (role == DeviceRole.HOST) isGrid else state.isGrid || state.mode != SessionMode.FOCUS,
                hostIdentity = hostIdentity
            )
        }
        // Everything in this block runs later on the scope. The publish decisions are copied into
        // locals first, but role, room, hostEmergencyMicOverride and the diagnostics forced-off
        // flag are read only when the coroutine actually runs.
        scope.launch {
            val finalShouldPublishMic = shouldPublishMic
            val finalShouldPublishCamera = shouldPublishCamera
            val audioDiagForced = audioDiagnostics.state.value.localMicForcedOff
            // The diagnostics forced-off always wins; an emergency mic override enables the
            // microphone regardless of the publish policy.
            val wantMicrophoneEnabled = !audioDiagForced &&
                (hostEmergencyMicOverride || finalShouldPublishMic)
            val cameraApplied = setLocalCameraEnabled(finalShouldPublishCamera)
            val microphoneApplied = setLocalMicrophoneEnabled(wantMicrophoneEnabled)
            // The UI reflects what the device actually applied, not just what was requested.
            _uiState.update { ui ->
                ui.copy(
                    canPublishVideo = MediaSideEffectHonesty.accepted(
                        ui.canPublishVideo, finalShouldPublishCamera, cameraApplied
                    ),
                    canPublishAudio = MediaSideEffectHonesty.accepted(
                        ui.canPublishAudio,
                        finalShouldPublishMic,
                        microphoneApplied || hostEmergencyMicOverride
                    )
                )
            }
            // With no room yet, video recovery and audio reconciliation are skipped for this
            // snapshot.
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
        audioDiagnostics.dumpNow(room, localIdentity, hostIdentity, role.name, label, appContext)
    }
    fun diagSetRemotePlaybackMuted(muted: Boolean) {
        audioDiagnostics.setRemotePlaybackMuted(room, muted)
        // Each diagnostic action is followed by a dump, labelled with that action.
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
}
