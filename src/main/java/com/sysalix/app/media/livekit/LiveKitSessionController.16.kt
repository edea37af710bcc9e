package com.sysalix.app.media.livekit

import android.util.Log
import com.sysalix.app.domain.model.DeviceRole
import com.sysalix.app.feature.host.HostConnectingVideoReason
import com.sysalix.app.feature.host.HostVideoRecoveryTracker
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class LiveKitSessionController {
    internal val _uiState = MutableStateFlow(MediaUiState())

    private val rendererPool = RemoteVideoRendererPool()
    private val videoRecovery = HostVideoRecoveryTracker()

    private var role: DeviceRole = DeviceRole.GUEST
    private var isGrid: Boolean = false
    private var focusedMemberId: String? = null
    private var hostIdentity: String = ""
    private var localIdentity: String = ""
    private var guestMetaByIdentity: Map<String, Pair<String?, String?>> = emptyMap()
    private var hostNetworkPaused: Boolean = false
    private var hostCameraEnabled: Boolean = false
    private var lastHostVideoPublicationSid: String? = null
    private var lastConnectingVideoLog: String? = null
    private var lastRenderHealthLog: String? = null

    internal fun rebuildTracks(room: Room) {
        val hostParticipant = room.remoteParticipants.values.find { it.identity?.value == hostIdentity }
        val guestSlot = when {
            // A guest that does not want host video gets no slot even while the host is in the
            // room.
            role == DeviceRole.GUEST && !guestWantsHostVideo(hostIdentity) -> null
            hostParticipant == null -> null
            else -> {
                val video = hostParticipant.primaryVideo()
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

        // Guest slots leave out the host and this device, and are sorted by lowercase display name
        // so order ignores case. A missing name sorts as empty, ahead of all others.
        val rawGuestSlots = room.remoteParticipants.values
            .filter { it.identity?.value != hostIdentity }
            .filterNot { it.identity?.value == localIdentity }
            .map { participant ->
                val identity = participant.identity?.value.orEmpty()
                // The meta pair's second value overrides the participant's own name as display
                // name.
                val meta = guestMetaByIdentity[identity]
                val video = participant.primaryVideo()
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

        // Host only: guests with a video track and a non-blank identity get their pooled renderer
        // rebound to the current track. Blank identities cannot key the pool and are skipped.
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
                    // Rebinding above runs first, so a binding just refreshed by rebindIfPresent
                    // is not reported as stale here.
                    slot.copy(rendererBound = !rendererPool.isBindingStale(key, track))
                }
            }
            else -> rawGuestSlots
        }

        if (role == DeviceRole.HOST) {
            // Runs after the staleness check, so renderers for guests no longer in the room are
            // dropped only once this rebuild no longer needs them.
            rendererPool.retainKeys(rawGuestSlots.mapNotNull { it.identity.takeIf { id -> id.isNotBlank() } }.toSet())
        }

        // Each role fills only its own fields: guests get guestSlot, hosts get hostSlots. The
        // local track is the first video publication with a track, muted or not.
        _uiState.update {
            it.copy(
                guestSlot = guestSlot.takeIf { role == DeviceRole.GUEST },
                guestHasHost = role == DeviceRole.GUEST && hostParticipant != null,
                hostSlots = if (role == DeviceRole.HOST) guestSlots else emptyList(),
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
            // Only a non-null sid replaces the stored one, so the last known host publication
            // survives while none is present.
            snapshot.publicationSid?.let { lastHostVideoPublicationSid = it }
            logGuestHostCamera(snapshot)
            logGuestRenderHealthIfNeeded(room, "rebuild_tracks")
        }
    }

    /**
     * First unmuted video publication that holds a VideoTrack. Null when every video publication
     * is muted or has no track yet.
     */
    private fun RemoteParticipant.primaryVideo(): VideoTrack? =
        trackPublications.values
            .filter { it.kind == Track.Kind.VIDEO && !it.muted }
            .mapNotNull { it.track as? VideoTrack }
            .firstOrNull()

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
            val primaryVideo = participant.primaryVideo()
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
                guestPaused = hostNetworkPaused,
                guestCameraEnabled = hostWants || videoTrackPresent,
                videoActiveSlot = true
            )
            // These kinds are not a wait for video, so they are left out of the connecting log.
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
        // Logs only when the text changes. A blank result leaves the stored text in place, so the
        // same text returning later is not logged again.
        if (log.isNotBlank() && log != lastConnectingVideoLog) {
            lastConnectingVideoLog = log
            Log.i("SysaLixMedia", "Connecting video reason=$log remotes=${current.remoteParticipants.size} grid=$isGrid focus=$focusedMemberId")
        }
    }

    private fun logHostRenderHealthIfNeeded(current: Room) {
        if (role != DeviceRole.HOST) return
        // One timestamp for every guest, so frame and bind ages in one line are comparable.
        val now = System.currentTimeMillis()
        val log = current.remoteParticipants.values.mapNotNull { participant ->
            val guestId = participant.identity?.value ?: return@mapNotNull null
            if (guestId == hostIdentity || guestId == localIdentity) return@mapNotNull null
            val meta = guestMetaByIdentity[guestId]
            if (!hostWantsGuestVideo(guestId, meta?.first)) return@mapNotNull null
            val publications = participant.trackPublications.values.filter { it.kind == Track.Kind.VIDEO }
            val remotePub = publications.filterIsInstance<RemoteTrackPublication>()
            val subscribed = remotePub.any { it.subscribed == true }
            // Prefers an unmuted publication that already has a track, else any remote video
            // publication.
            val trackPub = remotePub.firstOrNull { it.track != null && !it.muted } ?: remotePub.firstOrNull()
            val primaryVideo = participant.primaryVideo()
            // Counted as muted only when no usable video exists and a muted publication still
            // holds a track.
            val muted = primaryVideo == null &&
                publications.any { it.muted && it.track != null }
            val rendererBound = primaryVideo?.let { !rendererPool.isBindingStale(guestId, it) } == true
            val frameFlowStalled = primaryVideo?.let { rendererPool.isFrameFlowStalled(guestId, it, now) } == true
            val renderHealthy = primaryVideo?.let { rendererPool.isRenderHealthy(guestId, it, now) } == true
            // Guests whose rendering is healthy with frames flowing are left out, so the log lists
            // only problem renderers.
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
        // Same change-only logging as the connecting log.
        if (log.isNotBlank() && log != lastRenderHealthLog) {
            lastRenderHealthLog = log
            Log.i("SysaLixMedia", "hostRenderHealth $log")
        }
    }

}
