package com.sysalix.app.media.livekit

import android.util.Log
import com.sysalix.app.domain.model.DeviceRole
import com.sysalix.app.feature.host.HostLocalPublicationRecovery
import com.sysalix.app.feature.host.HostVideoRecoveryTracker
import com.sysalix.app.media.audio.AudioDiagnostics
import com.sysalix.app.media.audio.AudioOffPolicy
import com.sysalix.app.media.audio.SysaLixMediaPolicy
import com.sysalix.app.media.sleep.SleepModeCoordinator
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import kotlinx.coroutines.flow.MutableStateFlow

class LiveKitSessionController {
    private lateinit var _uiState: MutableStateFlow<MediaUiState>

    private var room: Room? = null

    private var sessionActive: Boolean = false

    @Volatile
    private var sdkReconnectInProgress: Boolean = false

    private var hostIdentity: String? = null
    private var localIdentity: String? = null
    private var memberId: String? = null
    private var isGrid: Boolean = false
    private var focusedMemberId: String? = null
    private var incomingAudioAllowed: Boolean = false
    private var hostNetworkPaused: Boolean = false
    private var devicePaused: Boolean = false
    private var hostEmergencyAudioOverride: Boolean = false
    private var hostEmergencyMicOverride: Boolean = false

    private lateinit var role: DeviceRole

    private var sleepMode: SleepModeCoordinator? = null
    private lateinit var audioDiagnostics: AudioDiagnostics
    private var lastHostAudioHealthLog: String? = null
    private lateinit var guestMetaByIdentity: Map<String, Pair<String, String>> // identity -> (memberId, ...)
    private lateinit var emergencyMemberIds: Set<String>

    private lateinit var rendererPool: RemoteVideoRendererPool
    private lateinit var videoRecovery: HostVideoRecoveryTracker
    private lateinit var guestVideoRecovery: HostVideoRecoveryTracker
    private lateinit var hostLocalRecovery: HostLocalPublicationRecovery
    private lateinit var guestDirectVideoHealth: DirectVideoRendererHealthTracker
    private var lastLocalCameraOn: Boolean? = null
    private var lastLocalAudioOn: Boolean? = null
    private var lastLocalMicPublishLog: String? = null
    private lateinit var sessionWatchdogs: SessionWatchdogOwner

    private fun logHostAudioHealthIfNeeded(current: Room, reason: String) {
        if (role != DeviceRole.HOST) return
        // Muted when the network pause has no emergency exception, or when sleep mode blocks incoming audio.
        val speakerMuted = (hostNetworkPaused && emergencyMemberIds.isEmpty()) ||
            (sleepMode?.isSleeping() == true && sleepMode?.incomingAudioAllowed(hostPlaybackSpeaks = true) == false)
        val rows = current.remoteParticipants.values.mapNotNull { participant ->
            val identity = participant.identity?.value ?: return@mapNotNull null
            // The host and the local device are not guests, so they get no row. Participants
            // without an identity are skipped too.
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
                participantMemberId = memberId,
                incomingAudioBlocked = _uiState.value.audioMutedByHostPolicy || !incomingAudioAllowed,
                emergencyMemberIds = emergencyMemberIds,
                publishesAudio = audioPubs.isNotEmpty(),
                isGridLayout = isGrid,
                focusedMemberId = focusedMemberId,
                hostNetworkPaused = hostNetworkPaused,
                hostVideoSleepMode = hostSleepingForBandwidth(),
            )
            "participant=${memberId ?: identity} audioPub=${audioPubs.isNotEmpty()} subscribed=$subscribed track=$hasAudioTrack muted=$muted wantedAudio=$wanted emergencyTargeted=${memberId != null && memberId in emergencyMemberIds} speakerMuted=$speakerMuted"
        }
        val summary = "reason=$reason ${rows.joinToString(" | ")}"
        // The reason is part of the summary, so the same rows logged under a new reason are
        // written again. Only an exact repeat is dropped.
        if (summary == lastHostAudioHealthLog) return
        lastHostAudioHealthLog = summary
        Log.i("SysaLixMedia", "hostAudioHealth $summary")
    }

    private fun logGuestAudioHealthIfNeeded(current: Room, reason: String) {
        if (role != DeviceRole.GUEST) return
        val host = current.remoteParticipants.values.firstOrNull { it.identity?.value == hostIdentity }
        // If the host is absent and hostIdentity is null, the log uses the literal label "host".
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
            isGridLayout = isGrid,
            focusedMemberId = focusedMemberId,
            localMemberId = memberId,
            incomingAudioAllowed = incomingAudioAllowed,
            hostNetworkPaused = hostNetworkPaused,
            hostEmergencyAudioOverride = hostEmergencyAudioOverride,
        )
        val summary = "audio participant=$identity role=GUEST mode=${if (isGrid) "GRID" else "FOCUS"} emergency=$hostEmergencyAudioOverride wanted=$wanted pub=${audioPubs.isNotEmpty()} subscribed=$subscribed track=$hasAudioTrack muted=$muted speakerMuted=${AudioOffPolicy.guestSpeakerMuted(incomingAudioAllowed)} reason=$reason privateFocus=$focusedMemberId"
        // This shares the dedupe field with the host log. Only one of the two methods runs for a
        // given role. When this summary repeats, the localAudio and privateConversation lines
        // below are skipped too, even if only their values changed.
        if (summary == lastHostAudioHealthLog) return
        lastHostAudioHealthLog = summary
        Log.i("SysaLixMedia", summary)
        Log.i("SysaLixMedia", "localAudio desired=${_uiState.value.localMicDesired} actual=${_uiState.value.canPublishAudio} audioOff=${!incomingAudioAllowed} emergencyOverride=$hostEmergencyMicOverride")
        val focusedPeer = focusedMemberId
        val guestMemberId = memberId
        // A private focus is reported visible only in FOCUS layout, with a non-blank focused
        // member that is not this guest.
        val focusVisible = !isGrid && !focusedPeer.isNullOrBlank() && focusedMemberId != memberId
        Log.i("SysaLixMedia", "privateConversation focusedMember=$focusedPeer guest=$guestMemberId visible=$focusVisible source=media_state")
    }

    private fun logLocalMicPublish(desired: Boolean, actual: Boolean, reason: String) {
        // Only the host logs mic publish state, and only when the summary changes.
        if (role != DeviceRole.HOST) return
        val summary = "publishAudio desired=$desired actual=$actual emergencyOverride=$hostEmergencyMicOverride reason=$reason"
        if (summary == lastLocalMicPublishLog) return
        lastLocalMicPublishLog = summary
        Log.i("SysaLixMedia", summary)
    }

    private fun buildHostGuestMediaSummary(): String? {
        // A missing room gives a text marker, not null. Null is returned only for a guest without
        // a host identity or for other roles.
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
                        // A renderer counts as bound only when a track exists and the pool's
                        // binding for it is not stale.
                        val bound = track != null && !rendererPool.isBindingStale(id, track)
                        val memberId = guestMetaByIdentity[id]?.first ?: "-"
                        "id=$id member=$memberId pubs=${videoPubs.size} sub=${remoteVideoPubs.any { it.subscribed }} track=${track != null} rendererBound=$bound lastFrameAgeMs=${if (track != null) rendererPool.lastFrameAgeMs(id, now) else 0L}"
                    }
                    .joinToString(separator = "\n")
                    .ifBlank { "no-remote-guests" }
            }
            DeviceRole.GUEST -> {
                val hostId = hostIdentity
                // A guest without a known host identity has nothing to summarize.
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
     * Recovery trackers for this role are cleared before arming, so attempts from an earlier
     * generation do not carry over. Other roles still call arm, but with shouldWatch false.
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

    private fun recoverHostLocalPublications(current: Room, now: Long) {
        if (role != DeviceRole.HOST) return
        if (!sessionActive) return
        // No local republish while the SDK is reconnecting. The flag is @Volatile because other
        // threads may set it.
        if (sdkReconnectInProgress) return
        val sleepingForBandwidth = hostSleepingForBandwidth()
        val pausedLocal = devicePaused || hostNetworkPaused
        val micForcedOff = audioDiagnostics.state.value.localMicForcedOff
        // lastLocalCameraOn is null until a choice is recorded. Null counts as on, and only an
        // explicit false blocks the camera.
        val shouldCamera = !sleepingForBandwidth &&
            !pausedLocal &&
            _uiState.value.canPublishVideo &&
            lastLocalCameraOn != false
        // The emergency mic override bypasses the pause, canPublishAudio and the last local audio
        // choice, but not bandwidth sleep or a forced-off mic. For example, hostNetworkPaused=true
        // with the override set still gives shouldMic=true when not sleeping and not forced off.
        val shouldMic = !sleepingForBandwidth &&
            !micForcedOff &&
            (hostEmergencyMicOverride || (!pausedLocal && _uiState.value.canPublishAudio && lastLocalAudioOn != false))
        considerLocalRepublish(
            current = current,
            medium = HostLocalPublicationRecovery.Medium.CAMERA,
            shouldPublish = shouldCamera,
            published = localCaptureLive(current, Track.Kind.VIDEO),
            now = now,
        )
        considerLocalRepublish(
            current = current,
            medium = HostLocalPublicationRecovery.Medium.MICROPHONE,
            shouldPublish = shouldMic,
            published = localCaptureLive(current, Track.Kind.AUDIO),
            now = now,
        )
    }

    /**
     * A publication counts as live only with an attached, unmuted track. A muted or trackless one
     * reads as not published.
     */
    private fun localCaptureLive(current: Room, kind: Track.Kind): Boolean =
        current.localParticipant.trackPublications.values.any { publication ->
            publication.kind == kind && publication.track != null && !publication.muted
        }
}
