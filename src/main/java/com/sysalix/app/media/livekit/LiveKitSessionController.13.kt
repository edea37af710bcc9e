package com.sysalix.app.media.livekit

import android.util.Log
import com.sysalix.app.domain.model.DeviceRole
import com.sysalix.app.feature.guest.GuestHostReceiveControl
import com.sysalix.app.media.audio.AudioOffPolicy
import com.sysalix.app.media.audio.SysaLixMediaPolicy
import com.sysalix.app.media.sleep.SleepModeCoordinator
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoQuality
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class LiveKitSessionController(
    private val scope: CoroutineScope,
    private val _uiState: MutableStateFlow<MediaUiState>,
    private val sleepMode: SleepModeCoordinator?,
) {

    private val resubscribeGate = HostVideoResubscribeGate()
    private val audioResubscribeGate = HostAudioResubscribeGate()
    private val lastVideoQualityBySid = mutableMapOf<String, VideoQuality>()
    private var reconnectGeneration = 0L
    private var deferredRebuildJob: Job? = null
    private var sessionActive = false
    private var room: Room? = null
    private var localIdentity: String? = null
    private var hostIdentity: String? = null
    /**
     * Reading role before it is assigned throws, so it must be set before any event handler runs.
     */
    private lateinit var role: DeviceRole
    private var memberId: String? = null
    private var isGrid = false
    private var guestMetaByIdentity: Map<String, Pair<String, String>> = emptyMap()
    private var focusedMemberId: String? = null
    private var incomingAudioAllowed = false
    private var hostNetworkPaused = false
    private var lastSpeakerMuteApplied: Boolean? = null
    private var hostEmergencyAudioOverride = false

    private var emergencyMemberIds: Set<String> = emptySet()

    private fun forceSubscribePublishedTrack(event: RoomEvent.TrackPublished) {
        // Only remote publications can be subscribed; anything else is ignored.
        val pub = event.publication as? RemoteTrackPublication ?: return
        if (pub.kind == Track.Kind.AUDIO) {
            forceSubscribePublishedAudio(event, pub)
            return
        }
        if (pub.kind != Track.Kind.VIDEO) return
        if (role == DeviceRole.GUEST) {
            forceSubscribeGuestHostVideo(event, pub)
            return
        }
        if (role != DeviceRole.HOST) return
        val identity = event.participant.identity?.value
        val guestMemberId = guestMetaByIdentity[identity]?.first
        if (!hostWantsGuestVideo(identity, guestMemberId)) {
            // Unwanted guest video is actively unsubscribed rather than left in its previous
            // state.
            runCatching { pub.setSubscribed(false) }
            return
        }
        runCatching { pub.setSubscribed(true) }
        // A guest without a member id can never count as focused, because focus requires a
        // non-null focusedMemberId.
        val isFocused = focusedMemberId != null && guestMemberId == focusedMemberId
        val quality = SysaLixMediaQualityPolicy.preferredSubscribeQuality(
            hostRole = true,
            isGrid = isGrid,
            isFocused = isFocused,
            hostGuestCount = hostGuestCount(),
            hasTrack = pub.track != null,
        )
        val videoQuality = when (quality) {
            SysaLixMediaQualityPolicy.SubscribeQuality.LOW -> VideoQuality.LOW
            SysaLixMediaQualityPolicy.SubscribeQuality.MEDIUM -> VideoQuality.MEDIUM
            SysaLixMediaQualityPolicy.SubscribeQuality.HIGH -> VideoQuality.HIGH
        }
        runCatching { pub.setVideoQuality(videoQuality) }
        // The applied quality is recorded per track sid.
        lastVideoQualityBySid[pub.sid] = videoQuality
        Log.i("SysaLixMedia", "hostForceSubscribe identity=$identity sid=${pub.sid} quality=${quality.name}")
    }

    private fun forceSubscribePublishedAudio(event: RoomEvent.TrackPublished, pub: RemoteTrackPublication) {
        val identity = event.participant.identity?.value
        val wanted = when (role) {
            DeviceRole.HOST -> SysaLixMediaPolicy.hostShouldSubscribeGuestAudio(
                guestIdentity = identity,
                hostIdentity = hostIdentity,
                localIdentity = localIdentity,
                memberId = guestMetaByIdentity[identity]?.first,
                hostAudioMuted = _uiState.value.audioMutedByHostPolicy || !incomingAudioAllowed,
                emergencyMemberIds = emergencyMemberIds,
                remoteHasAudioPublication = true,
                isGrid = isGrid,
                focusedMemberId = focusedMemberId,
                networkPaused = hostNetworkPaused,
                sleepBandwidth = hostSleepingForBandwidth(),
            )
            DeviceRole.GUEST -> SysaLixMediaPolicy.guestShouldSubscribeHostAudio(
                hostIdentity = identity,
                localHostIdentity = hostIdentity,
                localIdentity = localIdentity,
                isGrid = isGrid,
                focusedMemberId = focusedMemberId,
                localGuestMemberId = memberId,
                incomingAudioAllowed = incomingAudioAllowed,
                networkPaused = hostNetworkPaused,
                emergencyAudioOverride = hostEmergencyAudioOverride,
            )
            else -> false
        }
        if (!wanted) {
            if (pub.subscribed) {
                runCatching { pub.setSubscribed(false) }
            }
            return
        }
        // A new subscription does not consult the resubscribe gate; a later convergence pass
        // re-evaluates it after the grace period.
        if (!pub.subscribed) {
            runCatching { pub.setSubscribed(true) }
            Log.i("SysaLixMedia", "audioForceSubscribe identity=$identity sid=${pub.sid}")
            schedulePostGraceAudioConvergence("audio_track_published")
            return
        }
        // The publication is already subscribed, so only the gate decides whether to toggle it to
        // recover a missing track.
        val now = System.currentTimeMillis()
        if (
            audioResubscribeGate.shouldResubscribe(
                trackSid = pub.sid,
                wanted = true,
                subscribed = true,
                hasTrack = pub.track != null,
                nowMs = now,
            )
        ) {
            // Toggle the subscription off and on to recover an empty audio track.
            runCatching {
                pub.setSubscribed(false)
                pub.setSubscribed(true)
            }
            audioResubscribeGate.onResubscribed(pub.sid, now)
            Log.i(
                "SysaLixMedia",
                "audioResubscribeEmptyTrack identity=$identity sid=${pub.sid} reason=track_published_gated",
            )
        } else if (pub.track == null) {
            schedulePostGraceAudioConvergence("audio_track_published_attaching")
        }
    }

    private fun scheduleDeferredTrackRebuild() {
        // The generation is captured before any delay so that a reconnect during either wait makes
        // staleJoinMustAbort end this rebuild instead of reattaching video for a superseded
        // session.
        val generation = reconnectGeneration
        // Only one deferred rebuild may be pending; a newer request cancels the older one, so
        // bursts of events yield a single pair of passes.
        deferredRebuildJob?.cancel()
        deferredRebuildJob = scope.launch {
            delay(350)
            if (!sessionActive) return@launch
            if (
                HostSessionBootstrapPolicy.staleJoinMustAbort(
                    joinGeneration = generation,
                    currentGeneration = reconnectGeneration,
                )
            ) {
                return@launch
            }
            // The first pass runs 350 ms after scheduling and the second 900 ms later, at 1250 ms
            // in total. Each pass repeats the session and generation checks because either can
            // change while suspended.
            room?.let { reattachWantedVideo(it) }
            delay(900)
            if (!sessionActive) return@launch
            if (
                HostSessionBootstrapPolicy.staleJoinMustAbort(
                    joinGeneration = generation,
                    currentGeneration = reconnectGeneration,
                )
            ) {
                return@launch
            }
            room?.let { activeRoom ->
                reattachWantedVideo(activeRoom)
                if (role == DeviceRole.GUEST) {
                    logGuestHostVideoState(activeRoom, "deferredRebuild")
                }
            }
        }
    }

    private fun ensureHostVideoSubscriptions(room: Room) {
        if (role == DeviceRole.GUEST) {
            ensureGuestHostVideoSubscription(room)
            return
        }
        if (role != DeviceRole.HOST) return
        val now = System.currentTimeMillis()
        val liveSids = linkedSetOf<String>()
        room.remoteParticipants.values
            .filter { participant ->
                val identity = participant.identity?.value
                // A blank local or host identity never excludes anyone, because each check
                // requires a non-blank value before comparing.
                !(!localIdentity.isNullOrBlank() && identity == localIdentity) &&
                    !(!hostIdentity.isNullOrBlank() && identity == hostIdentity)
            }
            .forEach { participant ->
                ensureHostVideoSubscriptionsFor(participant, now, liveSids)
            }
        // Same pruning as for audio, limited to the participants visited above.
        resubscribeGate.retainOnly(liveSids)
    }

    private fun ensureWantedAudioSubscriptions(room: Room) {
        val now = System.currentTimeMillis()
        val liveSids = linkedSetOf<String>()
        room.remoteParticipants.values
            .filter { !(!localIdentity.isNullOrBlank() && it.identity?.value == localIdentity) }
            .forEach { participant ->
                val remoteIdentity = participant.identity?.value
                val wanted = when (role) {
                    DeviceRole.HOST -> {
                        // The host never subscribes to audio from its own host identity.
                        if (!hostIdentity.isNullOrBlank() && remoteIdentity == hostIdentity) {
                            false
                        } else {
                            SysaLixMediaPolicy.hostShouldSubscribeGuestAudio(
                                guestIdentity = remoteIdentity,
                                hostIdentity = hostIdentity,
                                localIdentity = localIdentity,
                                memberId = guestMetaByIdentity[remoteIdentity]?.first,
                                hostAudioMuted = _uiState.value.audioMutedByHostPolicy || !incomingAudioAllowed,
                                emergencyMemberIds = emergencyMemberIds,
                                remoteHasAudioPublication = participant.trackPublications.values.any {
                                    it.kind == Track.Kind.AUDIO
                                },
                                isGrid = isGrid,
                                focusedMemberId = focusedMemberId,
                                networkPaused = hostNetworkPaused,
                                sleepBandwidth = hostSleepingForBandwidth(),
                            )
                        }
                    }
                    DeviceRole.GUEST -> SysaLixMediaPolicy.guestShouldSubscribeHostAudio(
                        hostIdentity = remoteIdentity,
                        localHostIdentity = hostIdentity,
                        localIdentity = localIdentity,
                        isGrid = isGrid,
                        focusedMemberId = focusedMemberId,
                        localGuestMemberId = memberId,
                        incomingAudioAllowed = incomingAudioAllowed,
                        networkPaused = hostNetworkPaused,
                        emergencyAudioOverride = hostEmergencyAudioOverride,
                    )
                    else -> false
                }
                participant.trackPublications.values
                    .filterIsInstance<RemoteTrackPublication>()
                    .filter { it.kind == Track.Kind.AUDIO }
                    .forEach { pub ->
                        liveSids.add(pub.sid)
                        if (!wanted) {
                            if (pub.subscribed) {
                                runCatching { pub.setSubscribed(false) }
                            }
                        } else if (
                            audioResubscribeGate.shouldResubscribe(
                                trackSid = pub.sid,
                                wanted = true,
                                subscribed = pub.subscribed,
                                hasTrack = pub.track != null,
                                nowMs = now,
                            )
                        ) {
                            runCatching {
                                pub.setSubscribed(false)
                                pub.setSubscribed(true)
                            }
                            audioResubscribeGate.onResubscribed(pub.sid, now)
                            Log.i(
                                "SysaLixMedia",
                                "resubscribe audio guest=$remoteIdentity sid=${pub.sid} reason=empty_track_gate",
                            )
                        } else if (!pub.subscribed) {
                            runCatching { pub.setSubscribed(true) }
                            Log.i(
                                "SysaLixMedia",
                                "audio subscribed identity=$remoteIdentity sid=${pub.sid}",
                            )
                        }
                    }
            }
        // Pruning to the sids seen in this sweep keeps the gate from growing with departed tracks;
        // a sid that reappears starts with no history.
        audioResubscribeGate.retainOnly(liveSids)
    }

    private fun applyIncomingSpeakerMute(reason: String) {
        val activeRoom = room ?: return
        val desiredMute = when (role) {
            DeviceRole.HOST -> {
                // A null sleepMode counts as not sleeping, so sleep never blocks audio in that
                // case.
                val sleepBlocksAudio = sleepMode?.isSleeping == true &&
                    sleepMode.incomingAudioAllowed(hostRole = true).not()
                // A network pause keeps the speaker muted only while no member is in emergency;
                // any emergency member lifts that hold.
                val networkHeld = hostNetworkPaused && emergencyMemberIds.isEmpty()
                sleepBlocksAudio || networkHeld || !incomingAudioAllowed
            }
            DeviceRole.GUEST -> AudioOffPolicy.guestSpeakerMuted(incomingAudioAllowed)
            else -> false
        }
        // The mute call is skipped when the gate reports nothing to change; lastSpeakerMuteApplied
        // starts as null, meaning no mute has been applied yet.
        if (!GuestHostReceiveControl.shouldApplySpeakerMute(lastSpeakerMuteApplied, desiredMute)) return
        val result = runCatching { activeRoom.setSpeakerMute(desiredMute) }
        // The latch receives whether setSpeakerMute succeeded, so a failed call is reported to it
        // separately from an applied one.
        lastSpeakerMuteApplied = MediaSideEffectHonesty.latchAfter(
            previousMute = lastSpeakerMuteApplied,
            desiredMute = desiredMute,
            applied = result.isSuccess,
        )
        result.onFailure { error ->
            Log.w(
                "SysaLixMedia",
                "speakerMute failed desired=$desiredMute reason=$reason error=${error.message}",
            )
        }.onSuccess {
            Log.i(
                "SysaLixMedia",
                "speakerMute=$desiredMute reason=$reason role=$role incomingAllowed=$incomingAudioAllowed",
            )
        }
    }

}
