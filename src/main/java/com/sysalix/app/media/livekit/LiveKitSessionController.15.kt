package com.sysalix.app.media.livekit

import android.content.Context
import android.util.Log
import com.sysalix.app.domain.model.DeviceRole
import com.sysalix.app.feature.guest.GuestHostVideoPolicy
import com.sysalix.app.feature.host.HostConnectingVideoReason
import com.sysalix.app.media.audio.SysaLixAudioDebug
import com.sysalix.app.media.audio.SysaLixMediaPolicy
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoQuality
import kotlinx.coroutines.flow.MutableStateFlow

class LiveKitSessionController(
    private val appContext: Context,
) {
    private var focusedMemberId: String? = null
    private var guestEmergencyActive: Boolean = false
    private var hostEmergencyAudioOverride: Boolean = false
    private var hostIdentity: String? = null
    private var hostNetworkPaused: Boolean = false
    private var joinedRoomName: String? = null
    private var localIdentity: String? = null
    private var memberId: String? = null
    internal val _uiState = MutableStateFlow(MediaUiState())
    private var role: DeviceRole? = null
    private var isGrid: Boolean = false
    /**
     * Keyed by participant identity. The pair's first value is read as the guest member id, and
     * the second value is not read in this class.
     */
    private var guestMetaByIdentity: Map<String, Pair<String, String>> = emptyMap()
    private var incomingAudioAllowed: Boolean = false
    private var remoteVideoAllowed: Boolean = false
    private var hostCameraEnabled: Boolean = false
    private var emergencyMemberIds: Set<String> = emptySet()
    private val mediaQuality = MediaQualityTracker()

    private val lastVideoQualityBySid = mutableMapOf<String, VideoQuality>()
    private val resubscribeGate = HostVideoResubscribeGate()

    /**
     * An unsubscribed publication is simply subscribed, without asking the gate. The off/on cycle
     * is reserved for a publication that is already subscribed, and only when the gate allows it
     * for this sid at this time.
     */
    private fun resubscribeEmptyOrSubscribe(pub: RemoteTrackPublication, identity: String?, logLabel: String) {
        val now = System.currentTimeMillis()
        if (!pub.subscribed) {
            runCatching { pub.subscribed = true }
            return
        }
        if (resubscribeGate.shouldResubscribe(
                publicationSid = pub.sid,
                subscribed = true,
                desired = true,
                hasVideoTrack = pub.track != null,
                nowMs = now,
            )
        ) {
            // Cycle the subscription so the publication gets bound again.
            runCatching {
                pub.subscribed = false
                pub.subscribed = true
            }
            // This runs even when the toggle above threw, because runCatching swallows the
            // failure. The gate's timestamp therefore advances whether or not the cycle took
            // effect.
            resubscribeGate.onResubscribed(pub.sid, now)
            Log.i("SysaLixMedia", "$logLabel identity=$identity sid=${pub.sid} gated=true")
        }
    }

    private fun logGuestHostVideoState(
        room: Room,
        event: String,
        roomNameOverride: String? = null,
    ) {
        val host = room.remoteParticipants.values.find { it.identity?.value == hostIdentity }
        val pubs = host?.trackPublications?.values ?: emptyList()
        val vidPubs = pubs.filter { it.kind == Track.Kind.VIDEO }
        val remote = vidPubs.filterIsInstance<RemoteTrackPublication>()
        // The first argument is true when the host camera is reported on but no primary video is
        // found for the host. The second argument is always true here.
        val reason = HostConnectingVideoReason.classify(
            hostCameraEnabled && host?.let { primaryVideo(it) } == null,
            true,
            _uiState.value.phase == ConnectionPhase.Connected,
            host != null,
            vidPubs.isNotEmpty(),
            remote.any { it.subscribed },
            vidPubs.any { it.track != null },
            hostNetworkPaused = hostNetworkPaused,
            hostCameraEnabled = hostCameraEnabled,
        )
        Log.i(
            "SysaLixMedia",
            "guestHostVideo reason=$event connecting=${HostConnectingVideoReason.logLabel(reason)} room=${roomNameOverride ?: joinedRoomName} local=$localIdentity host=$hostIdentity hostPresent=${host != null} remotes=${room.remoteParticipants.size} pubs=${vidPubs.size} sub=${remote.any { it.subscribed }} track=${vidPubs.any { it.track != null }} paused=$hostNetworkPaused hostCameraEnabled=$hostCameraEnabled",
        )
    }

    private fun onTrackSubscribed(event: RoomEvent.TrackSubscribed) {
        val participant = event.participant
        val identity = participant.identity?.value
        // Only audio is checked at subscribe time. Video subscriptions are decided by
        // applySubscriptionPolicy.
        if (event.track.kind != Track.Kind.AUDIO) {
            return
        }
        val localId = localIdentity
        // Guards against our own identity showing up as a remote participant. A null or blank
        // local identity disables this check.
        if (!localId.isNullOrBlank() && identity == localId) {
            SysaLixAudioDebug.logRemoteAudioSubscribe(localIdentity, identity, false, "reject-local-identity")
            (event.publication as? RemoteTrackPublication)?.let { pub ->
                runCatching { pub.subscribed = false }
            }
            return
        }
        // A null role, or any role other than HOST or GUEST, rejects the track.
        val allow = when (role) {
            DeviceRole.HOST -> {
                val meta = identity?.let { guestMetaByIdentity[it] }
                // hasAudioPublication is true because this event is for an audio track.
                SysaLixMediaPolicy.hostShouldSubscribeGuestAudio(
                    remoteIdentity = identity,
                    hostIdentity = hostIdentity,
                    localIdentity = localIdentity,
                    guestMemberId = meta?.first,
                    audioBlockedByPolicy = _uiState.value.audioMutedByHostPolicy || !incomingAudioAllowed,
                    emergencyMemberIds = emergencyMemberIds,
                    hasAudioPublication = true,
                    isGridMode = isGrid,
                    focusedMemberId = focusedMemberId,
                    hostNetworkPaused = hostNetworkPaused,
                    sleepingForBandwidth = hostSleepingForBandwidth(),
                )
            }
            DeviceRole.GUEST -> SysaLixMediaPolicy.guestShouldSubscribeHostAudio(
                remoteIdentity = identity,
                hostIdentity = hostIdentity,
                localIdentity = localIdentity,
                isGridMode = isGrid,
                focusedMemberId = focusedMemberId,
                localMemberId = memberId,
                incomingAudioAllowed = incomingAudioAllowed,
                hostNetworkPaused = hostNetworkPaused,
                remoteHostAudioPausedEmergency = hostEmergencyAudioOverride,
            )
            else -> false
        }
        SysaLixAudioDebug.logRemoteAudioSubscribe(
            localIdentity,
            identity,
            allow,
            if (allow) "allowed" else "policy-reject",
        )
        // The SDK has already subscribed when this event fires, so a rejection is applied by
        // unsubscribing afterwards.
        if (!allow) {
            (event.publication as? RemoteTrackPublication)?.let { pub ->
                runCatching { pub.subscribed = false }
            }
        }
        SysaLixAudioDebug.logMode(appContext, "onRemoteAudio")
    }

    private fun guestWantsHostVideo(identity: String?): Boolean {
        return GuestHostVideoPolicy.wantsHostVideo(
            remoteIdentity = identity,
            hostIdentity = hostIdentity,
            localIdentity = localIdentity,
            videoBlockedByPolicy = _uiState.value.videoDisabledByHostPolicy,
            hostVideoIncomingEnabled = _uiState.value.hostVideoIncomingEnabled,
            emergencyFocus = guestEmergencyActive,
            incomingVideoAllowed = remoteVideoAllowed,
            hostNetworkPaused = hostNetworkPaused,
            hostCameraEnabled = hostCameraEnabled,
        )
    }

    private fun hostWantsGuestVideo(identity: String?, guestMemberId: String?): Boolean {
        return SysaLixMediaPolicy.hostShouldSubscribeGuestVideo(
            remoteIdentity = identity,
            hostIdentity = hostIdentity,
            localIdentity = localIdentity,
            guestMemberId = guestMemberId,
            isGridMode = isGrid,
            focusedMemberId = focusedMemberId,
            emergencyMemberIds = emergencyMemberIds,
            hostNetworkPaused = hostNetworkPaused,
            sleepingForBandwidth = hostSleepingForBandwidth(),
        )
    }

    internal fun applySubscriptionPolicy(room: Room) {
        // These locals shadow the fields for this pass. hostWantsGuestVideo and
        // guestWantsHostVideo still read the fields directly.
        val hostIdentity = this.hostIdentity
        val localIdentity = this.localIdentity
        for (remote in room.remoteParticipants.values) {
            val id = remote.identity?.value
            // Our own identity in the remote map gets both video and audio turned off, whatever
            // the role.
            if (!localIdentity.isNullOrBlank() && id == localIdentity) {
                setSubscriptions(remote, video = false, audio = false)
                SysaLixAudioDebug.logRemoteAudioSubscribe(localIdentity, id, false, "skip-local-in-remote-map")
                continue
            }
            val audio: Boolean
            val video: Boolean
            when (role) {
                DeviceRole.HOST -> {
                    val meta = id?.let { guestMetaByIdentity[it] }
                    video = hostWantsGuestVideo(id, meta?.first)
                    audio = SysaLixMediaPolicy.hostShouldSubscribeGuestAudio(
                        remoteIdentity = id,
                        hostIdentity = hostIdentity,
                        localIdentity = localIdentity,
                        guestMemberId = meta?.first,
                        audioBlockedByPolicy = _uiState.value.audioMutedByHostPolicy || !incomingAudioAllowed,
                        emergencyMemberIds = emergencyMemberIds,
                        hasAudioPublication = remote.trackPublications.values.any { it.kind == Track.Kind.AUDIO },
                        isGridMode = isGrid,
                        focusedMemberId = focusedMemberId,
                        hostNetworkPaused = hostNetworkPaused,
                        sleepingForBandwidth = hostSleepingForBandwidth(),
                    )
                }
                DeviceRole.GUEST -> {
                    video = guestWantsHostVideo(id)
                    audio = SysaLixMediaPolicy.guestShouldSubscribeHostAudio(
                        remoteIdentity = id,
                        hostIdentity = hostIdentity,
                        localIdentity = localIdentity,
                        isGridMode = isGrid,
                        focusedMemberId = focusedMemberId,
                        localMemberId = memberId,
                        incomingAudioAllowed = incomingAudioAllowed,
                        hostNetworkPaused = hostNetworkPaused,
                        remoteHostAudioPausedEmergency = hostEmergencyAudioOverride,
                    )
                }
                else -> {
                    audio = false
                    video = false
                }
            }
            // The decision is logged only for participants that publish audio, so video-only
            // participants add no audio log lines.
            val hasAudioPub = remote.trackPublications.values.any { it.kind == Track.Kind.AUDIO }
            if (hasAudioPub) {
                SysaLixAudioDebug.logRemoteAudioSubscribe(
                    localIdentity,
                    id,
                    audio,
                    "policy-apply",
                )
            }
            setSubscriptions(remote, video = video, audio = audio)
        }
    }

    private fun setSubscriptions(participant: RemoteParticipant, video: Boolean, audio: Boolean) {
        val identity = participant.identity?.value
        val guestMemberId = identity?.let { guestMetaByIdentity[it] }?.first
        val focused = focusedMemberId
        // This can only be true on the host. A null focus never matches, even when the guest
        // member id is also null.
        val thisGuestFocused = role == DeviceRole.HOST && focused != null && guestMemberId == focused
        for (pub in participant.trackPublications.values.filterIsInstance<RemoteTrackPublication>()) {
            val shouldSubscribe = when (pub.kind) {
                Track.Kind.VIDEO -> video
                Track.Kind.AUDIO -> audio
                else -> false
            }
            // Writes only on a mismatch, so repeated policy passes issue no redundant calls. A
            // failed write leaves the mismatch in place, so the next pass tries again.
            if (pub.subscribed != shouldSubscribe) {
                runCatching { pub.subscribed = shouldSubscribe }
            }
            if (shouldSubscribe && pub.kind == Track.Kind.VIDEO) {
                val preferred = SysaLixMediaQualityPolicy.preferredSubscribeQuality(
                    isHostRole = role == DeviceRole.HOST,
                    isGridMode = role == DeviceRole.HOST && isGrid,
                    focusedTile = thisGuestFocused,
                    hostGuestCount = hostGuestCount(),
                    guestSleepingForBandwidth = guestSleepingForBandwidth(),
                    guestEmergencyFocus = guestEmergencyActive,
                    guestNativeZoomDecode = pub.track != null,
                )
                val livekitQuality = when (preferred) {
                    SysaLixMediaQualityPolicy.SubscribeQuality.LOW -> VideoQuality.LOW
                    SysaLixMediaQualityPolicy.SubscribeQuality.MEDIUM -> VideoQuality.MEDIUM
                    SysaLixMediaQualityPolicy.SubscribeQuality.HIGH -> VideoQuality.HIGH
                }
                // Keyed by publication sid, so setVideoQuality is sent only when the preferred
                // layer changes. The cache is updated even if the call throws, so a failed call is
                // not retried until the preferred quality moves.
                val last = lastVideoQualityBySid[pub.sid]
                if (last != livekitQuality) {
                    runCatching { pub.setVideoQuality(livekitQuality) }
                    lastVideoQualityBySid[pub.sid] = livekitQuality
                }
                // The tracker hears the preferred quality on every pass, not only when the layer
                // changes.
                mediaQuality.onSubscriptionQuality(preferred.name)
            }
        }
    }

}
