package com.sysalix.app.media.livekit

import android.util.Log
import com.sysalix.app.domain.model.DeviceRole
import com.sysalix.app.feature.guest.GuestHostCameraRecovery
import com.sysalix.app.feature.guest.GuestHostMediaRecovery
import com.sysalix.app.feature.host.HostVideoRecoveryTracker
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoQuality
import kotlinx.coroutines.flow.MutableStateFlow

// Manages video subscriptions and recovery for guest and host devices in a LiveKit room.
class LiveKitSessionController {

    internal val _uiState = MutableStateFlow(MediaUiState())

    private var role: DeviceRole? = null
    private var hostIdentity: String? = null
    private var localIdentity: String? = null
    /** Host UI: guest member_id by LiveKit identity */
    private var guestMetaByIdentity = mapOf<String, Pair<String, String>>()
    private var remoteVideoAllowed: Boolean = false
    private var hostCameraEnabled: Boolean = false
    private var hostNetworkPaused: Boolean = false
    private var devicePaused: Boolean = false
    private var guestEmergencyActive: Boolean = false
    private val resubscribeGate = HostVideoResubscribeGate()
    private val guestVideoRecovery = HostVideoRecoveryTracker()
    private val guestDirectVideoHealth = DirectVideoRendererHealthTracker()
    private var lastGuestHostCameraLog: String? = null
    private var lastGuestRenderHealthLog: String? = null
    private var lastHostVideoPublicationSid: String? = null
    private val lastVideoQualityBySid = mutableMapOf<String, VideoQuality?>()

    private fun ensureHostVideoSubscriptionsFor(
        participant: RemoteParticipant,
        nowMs: Long,
        liveSids: MutableSet<String>? = null,
    ) {
        // A participant with no identity gives a null guestId, and the member lookup then returns
        // null.
        val guestId = participant.identity?.value
        val memberId = guestMetaByIdentity[guestId]?.first
        val subscribeVideo = hostWantsGuestVideo(guestId, memberId)
        participant.trackPublications.values
            .filterIsInstance<RemoteTrackPublication>()
            .filter { it.kind == Track.Kind.VIDEO }
            .forEach { pub ->
                liveSids?.add(pub.sid)
                // The sid was already added to liveSids above, so the gate keeps state for
                // unwanted publications too; only the guest-side pass prunes unwanted ones.
                if (!subscribeVideo) {
                    if (pub.subscribed) {
                        runCatching { pub.subscribed = false }
                    }
                    return@forEach
                }
                if (resubscribeGate.shouldResubscribe(
                        sid = pub.sid,
                        wantsVideo = true,
                        subscribed = pub.subscribed,
                        hasVideoTrack = pub.track != null,
                        nowMs = nowMs,
                    )
                ) {
                    // Turning the subscription off and on again forces a fresh subscription for a
                    // publication the gate reports as subscribed but without a track; runCatching
                    // keeps one failing publication from stopping the loop.
                    runCatching {
                        pub.subscribed = false
                        pub.subscribed = true
                    }
                    // Records the attempt at nowMs so the gate can judge later resubscribes of
                    // this sid against it.
                    resubscribeGate.onResubscribed(pub.sid, nowMs)
                    Log.i("SysaLixMedia", "resubscribe guest=$guestId sid=${pub.sid} reason=empty_track_gate")
                } else {
                    // Outside the gate path, a wanted but unsubscribed publication is subscribed
                    // once and logged.
                    if (!pub.subscribed) {
                        runCatching { pub.subscribed = true }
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
                runCatching { pub.subscribed = false }
            }
            return
        }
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
            // Skips the local participant only when the local identity is known; with a blank
            // local identity, no participant is skipped.
            if (!localIdentity.isNullOrBlank() && participantIdentity == localIdentity) return@forEach
            val wantsHost = guestWantsHostVideo(participantIdentity)
            participant.trackPublications.values
                .filterIsInstance<RemoteTrackPublication>()
                .filter { it.kind == Track.Kind.VIDEO }
                .forEach { pub ->
                    if (!wantsHost) {
                        if (pub.subscribed) {
                            runCatching { pub.subscribed = false }
                        }
                        return@forEach
                    }
                    if (
                        GuestHostCameraRecovery.publicationReplaced(
                            knownSid = lastHostVideoPublicationSid,
                            currentSid = pub.sid,
                        )
                    ) {
                        // Drops the cached quality of the previous publication so it is not
                        // carried over to the replacement sid.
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
        // liveSids holds only wanted video publications seen in this pass, so gate entries for
        // unpublished or unwanted sids are dropped here.
        resubscribeGate.retainOnly(liveSids)
    }

    private fun recoverGuestHostVideo(room: Room, previousHostCameraEnabled: Boolean) {
        // Falls back to "host" so the health and recovery trackers always get a non-blank key.
        val hostId = hostIdentity?.takeIf { it.isNotBlank() } ?: "host"
        // Read before the subscription and rebuild passes run, so the replacement check compares
        // against the sid known on entry.
        val previousPublicationSid = lastHostVideoPublicationSid
        applySubscriptionPolicy(room)
        ensureGuestHostVideoSubscription(room)
        rebuildTracks(room)
        val snapshot = guestHostVideoSnapshot(room)
        val hostParticipant = room.remoteParticipants.values.firstOrNull { it.identity?.value == hostIdentity }
        val track = hostParticipant?.let(::primaryVideo)
        val hostVideoWanted = guestWantsHostVideo(hostIdentity)
        val cameraTurnedOn =
            hostVideoWanted &&
                GuestHostCameraRecovery.needsVideoAttachAfterHostCameraOn(
                    previousCameraEnabled = previousHostCameraEnabled,
                    currentCameraEnabled = hostCameraEnabled,
                )
        val stuckSnapshot = GuestHostCameraRecovery.needsSnapshotRebuild(
            participantPresent = snapshot.participantPresent,
            hostCameraEnabled = hostCameraEnabled,
            publicationPresent = snapshot.publicationPresent,
            trackReady = snapshot.trackReady,
            backendPaused = hostNetworkPaused,
            incomingEnabled = _uiState.value.hostVideoIncomingEnabled,
            remoteVideoAllowed = remoteVideoAllowed,
        )
        val publicationReplaced = GuestHostCameraRecovery.shouldRebindReplacedPublication(
            knownSid = previousPublicationSid,
            currentSid = snapshot.publicationSid,
            hostCameraEnabled = hostCameraEnabled,
            trackReady = snapshot.trackReady,
            incomingEnabled = _uiState.value.hostVideoIncomingEnabled,
        )
        // A stall is only checked when a host video track exists; with no track this stays false.
        val stalledSink = track != null &&
            guestDirectVideoHealth.isFrameFlowStalled(
                identity = hostId,
                track = track,
                nowMs = System.currentTimeMillis(),
            )
        // The first branch wins: a camera-on, stuck-snapshot or replaced-publication case
        // schedules a rebuild, and a stalled frame flow is only logged because the watchdog owns
        // that recovery.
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
        // When the poll itself starts a recovery, or the host video is not wanted, the recovery
        // attempt count for this host is left as it is.
        if (GuestHostMediaRecovery.pollResetsRecoveryBudget(
                hostVideoWanted = hostVideoWanted,
                cameraTurnedOn = cameraTurnedOn,
                publicationReplaced = publicationReplaced,
            )
        ) {
            guestVideoRecovery.onHealthy(hostId)
        }
        logGuestHostCamera(snapshot)
        logGuestRenderHealthIfNeeded(room, reason = "guest_recover")
    }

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

    private fun logGuestHostCamera(snapshot: GuestHostVideoSnapshot) {
        if (role != DeviceRole.GUEST) return
        val finalSurface = GuestHostCameraRecovery.surface(
            backendPaused = hostNetworkPaused,
            hostCameraEnabled = hostCameraEnabled,
            participantPresent = snapshot.participantPresent,
            trackReady = snapshot.trackReady,
            devicePaused = devicePaused,
            policyDenied = !remoteVideoAllowed,
            emergencyActive = guestEmergencyActive,
            incomingVideoEnabled = _uiState.value.hostVideoIncomingEnabled,
        )
        val message =
            "hostCamera backend=$hostCameraEnabled participant=${snapshot.participantPresent} " +
                "publication=${snapshot.publicationPresent} subscribed=${snapshot.subscribed} " +
                "track=${snapshot.trackReady} finalSurface=$finalSurface"
        // Logs only when the line differs from the last one, so repeated polls with the same state
        // stay quiet.
        if (message == lastGuestHostCameraLog) return
        lastGuestHostCameraLog = message
        Log.i("SysaLixMedia", message)
    }

    private fun logGuestRenderHealthIfNeeded(room: Room, reason: String) {
        if (role != DeviceRole.GUEST) return
        // Without a non-blank host identity there is nothing to key health on, so nothing is
        // logged.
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
        // Healthy means a track exists, a renderer is bound, no first-frame repair is pending and
        // frames are still flowing.
        if (
            track != null &&
                rendererBound &&
                !guestDirectVideoHealth.needsFirstFrameRepair(hostId, track, nowMs) &&
                !frameFlowStalled
        ) {
            // "healthy" is logged once after an unhealthy report. Clearing the last message makes
            // the next problem log again even if it matches the earlier one.
            if (lastGuestRenderHealthLog != null) {
                Log.i("SysaLixMedia", "guestRenderHealth healthy reason=$reason host=$hostId")
                lastGuestRenderHealthLog = null
            }
            // A healthy render resets the recovery attempts for this host.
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
        // An unchanged unhealthy state is logged only once.
        if (message == lastGuestRenderHealthLog) return
        lastGuestRenderHealthLog = message
        Log.i("SysaLixMedia", "guestRenderHealth $message")
    }

}
