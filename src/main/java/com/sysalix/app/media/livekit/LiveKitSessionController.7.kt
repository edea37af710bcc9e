package com.sysalix.app.media.livekit

import android.content.Context
import android.util.Log
import com.sysalix.app.devicehealth.DeviceEventReporter
import com.sysalix.app.domain.model.DeviceRole
import com.sysalix.app.feature.guest.GuestHostReceiveControl
import com.sysalix.app.media.sleep.SleepModeCoordinator
import io.livekit.android.room.Room
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Owns LiveKit Room lifecycle.
 */
class LiveKitSessionController(
    private val appContext: Context,
    private val scope: CoroutineScope,
    private val eventReporter: DeviceEventReporter = DeviceEventReporter(appContext),
    private val sleepMode: SleepModeCoordinator? = null,
) {
    private val _uiState = MutableStateFlow(MediaUiState())
    internal var room: Room? = null
private var eventsJob: Job? = null
private var role: DeviceRole = DeviceRole.GUEST
/** Set while this controller disconnects and releases a room on purpose. */
@Volatile
private var intentionalRoomClose: Boolean = false
private var hostEmergencyAudioOverride: Boolean = false
    private var lastLocalPaused: Boolean? = null
    private val rendererPool = RemoteVideoRendererPool(appContext)

    private var localIdentity: String? = null
    private var remoteVideoAllowed: Boolean = false
    private var incomingAudioAllowed: Boolean = false
    private var networkMonitor: NetworkConnectivityMonitor? = null
    private var devicePaused: Boolean = false
    private var hostNetworkPaused: Boolean = false
    private var lastLocalPauseAtMs: Long = 0L
    private var currentTimeMs: () -> Long = { System.currentTimeMillis() }

    private var lastCameraPublishDesired: Boolean? = null
    private var lastSpeakerMuteApplied: Boolean? = null

    /**
     * Clears the room and job fields before the suspending calls, so other callers already see no
     * room while the old one is torn down. The speaker-mute latch is reset even when there is
     * nothing to close.
     */
    private suspend fun disconnectAndReleaseRoom() {
        lastSpeakerMuteApplied = GuestHostReceiveControl.speakerMuteLatchAfterRoomReplacement()
        val previous = room
        room = null
        val previousJob = eventsJob
        eventsJob = null
        // Nothing to close, so intentionalRoomClose is never raised.
        if (previous == null && previousJob == null) return
        // Raised only around the deliberate close, so event handlers can tell it apart from an
        // unexpected disconnect.
        intentionalRoomClose = true
        previousJob?.cancel()
        try {
            // Each call is wrapped on its own so release still runs if disconnect throws.
            runCatching { previous?.disconnect() }
            runCatching { previous?.release() }
        } finally {
            // Reset in finally so a throw or cancellation cannot leave the flag stuck on.
            intentionalRoomClose = false
        }
    }

    /**
     * Leaves the room and eventsJob fields alone; it only closes a room that has already been
     * replaced.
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
        // Stops any previous monitor first so only one is ever registered.
        stopNetworkMonitor()
        networkMonitor = NetworkConnectivityMonitor(
            context = appContext,
            onAvailable = { scope.launch { handleNetworkAvailable() } },
            onLost = { scope.launch { handleNetworkLost() } },
        ).also { it.start() }
    }

    private fun stopNetworkMonitor() {
        networkMonitor?.stop()
        networkMonitor = null
    }

    fun setHostNetworkPaused(paused: Boolean) {
        // Only a host can pause; guest calls change nothing. State and timestamp are recorded at
        // once, before the launched apply runs.
        if (role != DeviceRole.HOST) return
        lastLocalPauseAtMs = currentTimeMs()
        lastLocalPaused = paused
        hostNetworkPaused = paused
        devicePaused = paused
        scope.launch { applyHostNetworkPaused(paused) }
    }

    /**
     * Flips LiveKit camera publish. UI state is only updated when the SDK call succeeds.
     */
    suspend fun setLocalCameraEnabled(enabled: Boolean): Boolean {
        val result = withContext(Dispatchers.IO) {
            runCatching {
                val r = room ?: return@runCatching null
                r.localParticipant?.setCameraEnabled(enabled) ?: return@runCatching null
            }
        }
        val ok = result.isSuccess
        if (ok) {
            _uiState.update { it.copy(cameraPublishing = enabled) }
        } else {
            // Keeps at most 120 characters of the error message, or an empty string if there is
            // none.
            val detail = result.exceptionOrNull()?.message?.take(120).orEmpty()
            eventReporter.report(
                eventType = "LOCAL_CAMERA_PUBLISH_FAILED",
                message = "Local camera publish failed",
                category = "media",
                severity = "WARN",
                metadata = mapOf("error" to detail),
            )
        }
        // True only on a change to enabled from a last desired state of false or null, so repeated
        // enables do not report again.
        val intentional = enabled && lastCameraPublishDesired != true
        if (intentional && ok) {
            val r = room
            // Reports PUBLISHED only if some video publication already has a track; otherwise it
            // reports CREATED.
            val published = r?.localParticipant?.trackPublications?.values?.any { pub ->
                pub.kind == Track.Kind.VIDEO && pub.track != null
            } == true
            eventReporter.report(
                eventType = if (published) "LOCAL_CAMERA_PUBLISHED" else "LOCAL_CAMERA_CREATED",
                message = "Local camera publish attempted",
                category = "media",
                metadata = mapOf("published" to published.toString()),
            )
        }
        lastCameraPublishDesired = MediaSideEffectHonesty.latchAfter(
            previousDesired = lastCameraPublishDesired,
            desired = enabled,
            success = ok,
        )
        return ok
    }

    fun setRemoteVideoAllowed(allowed: Boolean) {
        // Repeated values are ignored.
        if (remoteVideoAllowed == allowed) return
        remoteVideoAllowed = allowed
        // On a host this flag only logs; renderers are not touched.
        if (role == DeviceRole.HOST) {
            logHostCameraInbound(if (allowed) "camera_flag_on" else "camera_flag_off")
            return
        }
        val current = room ?: return
        reattachWantedVideo(current)
        if (!allowed) {
            rendererPool.detachAllTracksAndClearFrames()
        } else {
            scheduleDeferredTrackRebuild()
        }
    }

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

    private fun isLocalParticipantEvent(participant: Participant): Boolean {
        if (participant is LocalParticipant) return true
        val pid = participant.identity?.value
        // Fallback match by identity; a null or blank local identity never matches.
        return !localIdentity.isNullOrBlank() && pid == localIdentity
    }

    private fun onHostLocalMediaEvent(reason: String) {
        if (role != DeviceRole.HOST) return
        reapplyRemoteSubscriptionPolicy("local_media_$reason")
    }

    fun reapplyRemoteSubscriptionPolicy(reason: String) {
        reconcileAudioPolicy(reason)
        room?.let { rebuildTracks(it) }
    }

    fun expireGuestEmergencyIncoming(incomingWithoutEmergency: Boolean) {
        if (role != DeviceRole.GUEST) return
        hostEmergencyAudioOverride = false
        sleepMode?.setEmergencyActive(false)
        // Without a sleep mode coordinator, the plain incoming flag is used as is.
        incomingAudioAllowed = sleepMode?.incomingAudioAllowed(incomingWithoutEmergency)
            ?: incomingWithoutEmergency
        scope.launch { reconcileAudioPolicy("guest_emergency_lease_expired") }
    }

    fun reconcileAudioPolicy(reason: String) {
        // Does nothing while there is no room.
        val current = room ?: return
        Log.i("SysaLixMedia", "reconcileAudioPolicy reason=$reason")
        applySubscriptionPolicy(current)
        ensureWantedAudioSubscriptions(current)
        applyIncomingSpeakerMute(reason)
        logHostAudioHealthIfNeeded(current, reason)
        logGuestAudioHealthIfNeeded(current, reason)
        maybeCancelPostGraceAudioIfHealthy(current)
    }

}
