package com.sysalix.app.media.livekit

import android.util.Log
import com.sysalix.app.domain.model.DeviceRole
import com.sysalix.app.media.audio.LocalIncomingAudioIntent
import com.sysalix.app.media.sleep.SleepModeCoordinator
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LiveKitSessionController(
    private val rendererPool: RemoteVideoRendererPool,
    private val sleepMode: SleepModeCoordinator? = null,
) {
    internal var room: Room? = null
    internal var sessionActive: Boolean = false
    private var memberId: String? = null
    /**
     * These lateinit fields must be set before any apply or log call that reads them, or Kotlin
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var scope: CoroutineScope
    private lateinit var currentTimeMs: () -> Long
    internal lateinit var _uiState: MutableStateFlow<MediaUiState>
    private lateinit var guestMetaByIdentity: MutableMap<String, Pair<String, String?>>
    private var role: DeviceRole? = null
    private var localIdentity: String? = null
    private var hostIdentity: String? = null
    private var devicePaused: Boolean = false
    private var hostNetworkPaused: Boolean = false
    private var lastHostAudioIncomingEnabled: Boolean = false
    private var lastLocalAudioOn: Boolean? = null
    private var lastLocalAudioAtMs: Long = 0L
    private var lastLocalCameraOn: Boolean? = null
    private var lastLocalCameraAtMs: Long = 0L
    private var lastLocalPaused: Boolean? = null
    private var lastLocalPauseAtMs: Long = 0L
    private var incomingAudioAllowed: Boolean = false
    private var reconnectGeneration: Long = 0L
    private var postGraceAudioJob: Job? = null
    private var hostEmergencyAudioOverride: Boolean = false

    suspend fun applyLocalAudioIntent(
        audioOn: Boolean,
        paused: Boolean,
    ) {
        lastLocalAudioOn = audioOn
        lastLocalAudioAtMs = currentTimeMs()
        lastLocalPaused = paused
        // Pause and audio share one timestamp because both come from the same intent.
        lastLocalPauseAtMs = lastLocalAudioAtMs
        // The microphone publishes only when audio is on and the device is not paused.
        val sendEffective = audioOn && !paused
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
        // canPublishAudio is derived from its previous value, the requested send state and whether
        // the microphone call was accepted.
        _uiState.update {
            it.copy(
                canPublishAudio = MediaSideEffectHonesty.accepted(
                    it.canPublishAudio,
                    sendEffective,
                    micAccepted,
                ),
            )
        }
        // Runs after incomingAudioAllowed and the microphone state are updated, so the policy sees
        // the new values.
        reconcileAudioPolicy("local_audio_intent")
    }

    suspend fun applyLocalCameraIntent(enabled: Boolean) {
        lastLocalCameraOn = enabled
        lastLocalCameraAtMs = currentTimeMs()
        // The camera stays off while the device is paused, even if the user asked for it.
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

    fun applyLocalGuestPause(paused: Boolean, audioOn: Boolean, cameraOn: Boolean) {
        // Only guests can pause; calls from a host are ignored.
        if (role != DeviceRole.GUEST) return
        lastLocalPauseAtMs = currentTimeMs()
        lastLocalPaused = paused
        devicePaused = paused
        // Remote video is switched right away, before the suspending audio and camera work.
        setRemoteVideoAllowed(!paused)
        // Audio is applied before camera in one coroutine. devicePaused is already set, so the
        // camera is off whenever paused is true.
        scope.launch {
            applyLocalAudioIntent(audioOn, paused)
            applyLocalCameraIntent(cameraOn && !paused)
        }
    }

    fun noteHostAudioIncomingEnabled(enabled: Boolean) {
        // Only records the value; it takes effect on the next applyLocalAudioIntent.
        lastHostAudioIncomingEnabled = enabled
    }

    fun localMemberId(): String? = memberId

    /**
     * Captures the reconnect generation before the delay, so a pass scheduled before a reconnect
     * is skipped once the generation has moved on or the session has ended.
     */
    private fun schedulePostGraceAudioConvergence(reason: String) {
        val generation = reconnectGeneration
        // Cancels any earlier pending pass, so at most one post-grace pass is waiting at a time.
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
            // The room may have been cleared during the delay.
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
            // Skips the local participant only when its identity is known.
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
        val shouldCancel = HostAudioPostGraceScheduler.shouldCancelBecauseHealthy(audioDegraded)
        if (shouldCancel) {
            postGraceAudioJob?.cancel()
            postGraceAudioJob = null
        }
    }

    fun logHostCameraInbound(reason: String) {
        if (role != DeviceRole.HOST) return
        val current = room ?: run {
            Log.i("SysaLixMedia", "hostCameraInbound reason=$reason room=null")
            return
        }
        current.remoteParticipants.values.forEach { participant ->
            val id = participant.identity?.value ?: return@forEach
            if (id == hostIdentity || id == localIdentity) return@forEach
            val videoPublications = participant.trackPublications.values.filter {
                it.kind == Track.Kind.VIDEO
            }
            val publicationSubscribed = videoPublications
                .filterIsInstance<RemoteTrackPublication>()
                .any { it.subscribed }
            val track = primaryVideo(participant)
            val trackPresent = track != null
            val rendererBound = track != null && !rendererPool.isBindingStale(id, track)
            // Falls back to the participant identity when no guest metadata exists.
            val guestId = guestMetaByIdentity[id]?.first ?: id
            val wantedByUi = hostWantsGuestVideo(id, guestMetaByIdentity[id]?.first)
            Log.i(
                "SysaLixMedia",
                "hostCameraInbound reason=$reason guest=$guestId participant=true publication=${videoPublications.isNotEmpty()} subscribed=$publicationSubscribed track=$trackPresent renderer=$rendererBound wanted=$wantedByUi",
            )
        }
    }

}
