package com.sysalix.app.media.livekit

import android.util.Log
import com.sysalix.app.core.auth.DeviceAccessMonitor
import com.sysalix.app.devicehealth.DeviceEventReporter
import com.sysalix.app.domain.model.DeviceRole
import com.sysalix.app.media.sleep.SleepModeCoordinator
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.track.Track
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class LiveKitSessionController(
    private val sleepMode: SleepModeCoordinator?,
    internal val accessMonitor: DeviceAccessMonitor,
    internal val eventReporter: DeviceEventReporter,
    private val sessionWatchdogs: SessionWatchdogOwner,
    internal val reconnectOwner: ReconnectCoordinator,
) {
    /**
     * Reset to zero whenever an app rejoin is scheduled after a disconnect.
     */
    private var duplicateIdentityAttempts = 0

    internal var duplicateRetryJob: Job? = null

    private var hostIdentity: String? = null

    /**
     * Marked volatile so a close flagged on another thread is seen by the event handler before it
     * acts on the room's final events.
     */
    @Volatile
    private var intentionalRoomClose = false

    private var lastSuccessfulReconnectAt: String? = null

    private var localIdentity: String? = null

    internal var room: Room? = null

    internal var sessionActive = false

    internal var wasReconnecting = false

    internal val _uiState = MutableStateFlow(MediaUiState())

    private var role: DeviceRole? = null

    private var guestMetaByIdentity: Map<String, Pair<String, String>> = emptyMap()

    private val activeSpeakerTracker = ActiveSpeakerTracker()

    private val mediaQuality = MediaQualityTracker()

    internal fun handleRoomEvent(event: RoomEvent) {
        // Events from a room other than the current one, or any event after an intentional close,
        // are dropped so a stale room cannot flip state or trigger a rejoin. Only disconnects are
        // logged, since those are the ones that would otherwise schedule a reconnect.
        if (intentionalRoomClose || event.room !== room) {
            if (event is RoomEvent.Disconnected) {
                Log.i(
                    "SysaLixConnection",
                    "ignore disconnect reason=${event.reason} current=${event.room === room} intentional=$intentionalRoomClose",
                )
            }
            return
        }
        when (event) {
            is RoomEvent.Connected -> {
                markMediaConnected()
                sessionWatchdogs.cancelConnecting()
                Log.i("SysaLixConnection", "phase=connected reason=room_event")
                _uiState.update {
                    it.copy(phase = ConnectionPhase.Connected, statusDetail = null, roomReady = true)
                }
                // room can be cleared between events, so rebuilding only happens while a room is
                // still held.
                room?.let {
                    reconcileAudioPolicy("room_lifecycle")
                    rebuildTracks(it)
                }
                // A deferred rebuild follows the immediate one to pick up tracks that arrive just
                // after the room event.
                scheduleDeferredTrackRebuild()
                schedulePostGraceAudioConvergence("room_connected")
            }
            is RoomEvent.Reconnecting -> {
                setSdkReconnectInProgress(true)
                armSdkResumeDeadline(event.room)
                // While the SDK resumes on its own, app-level rejoin is stopped so the two paths
                // do not race. An attempt already in flight is left to finish.
                if (!reconnectOwner.isAttemptInFlight()) {
                    Log.i("SysaLixConnection", "sdk reconnect \u2014 deferring app join")
                    reconnectOwner.stop()
                }
                wasReconnecting = true
                _uiState.update {
                    it.copy(
                        phase = ConnectionPhase.Reconnecting,
                        statusDetail = "Connection temporarily unavailable. Trying again automatically.",
                        roomReady = false,
                    )
                }
            }
            is RoomEvent.ConnectionQualityChanged -> {
                val quality = event.quality
                // Readings for the local participant always count; remote readings only when degraded.
                val isLocal = event.participant is LocalParticipant ||
                    (!localIdentity.isNullOrBlank() && event.participant.identity?.value == localIdentity)
                if (isLocal || quality == ConnectionQuality.POOR || quality == ConnectionQuality.LOST) {
                    mediaQuality.onLocalConnectionQuality(quality)
                    // A report is sent only when a transition value is returned.
                    // MEDIA_QUALITY_POOR is logged at WARN and every other transition at INFO.
                    mediaQuality.qualityTransitionEvent()?.let { transition ->
                        eventReporter.report(
                            transition,
                            "Media connection quality ${quality.name}",
                            "media",
                            if (transition == "MEDIA_QUALITY_POOR") "WARN" else "INFO",
                            mapOf("quality" to quality.name),
                        )
                    }
                }
            }
            is RoomEvent.Reconnected -> {
                setSdkReconnectInProgress(false)
                if (!reconnectOwner.isAttemptInFlight()) {
                    reconnectOwner.stop()
                }
                // MEDIA_RECONNECTED is reported only when a Reconnecting event came first. The
                // flag is cleared afterwards, so one outage yields one report.
                if (wasReconnecting) {
                    lastSuccessfulReconnectAt = Instant.now().toString()
                    eventReporter.report("MEDIA_RECONNECTED", "Media session restored", "media")
                }
                wasReconnecting = false
                markMediaConnected()
                sessionWatchdogs.cancelConnecting()
                Log.i("SysaLixConnection", "phase=connected reason=room_reconnected")
                // Readiness after an SDK reconnect depends on the session still being active and
                // access not being revoked. A resumed transport alone does not make the room ready
                // again.
                val roomReadyAfterSdkReconnected = SessionReconnectPolicy.roomReadyAfterSdkReconnected(
                    sessionActive,
                    accessMonitor.isRevoked(),
                )
                _uiState.update {
                    it.copy(
                        phase = ConnectionPhase.Connected,
                        statusDetail = null,
                        roomReady = roomReadyAfterSdkReconnected,
                    )
                }
                room?.let {
                    reconcileAudioPolicy("room_lifecycle")
                    rebuildTracks(it)
                }
                scheduleDeferredTrackRebuild()
                schedulePostGraceAudioConvergence("room_reconnected")
            }
            is RoomEvent.Disconnected -> {
                setSdkReconnectInProgress(false)
                val disconnectClass = SessionReconnectPolicy.classify(event.reason.name)
                val shouldScheduleAppRejoin = SessionReconnectPolicy.shouldScheduleAppRejoin(
                    disconnectClass,
                    sessionActive,
                    accessMonitor.isRevoked(),
                    true,
                    false,
                )
                // The bounded retry decision is given the current attempt count. Once the policy's
                // limit is reached, the disconnect falls through to the log-only branch.
                val shouldScheduleBoundedDuplicateRetry = SessionReconnectPolicy.shouldScheduleBoundedDuplicateRetry(
                    disconnectClass,
                    sessionActive,
                    accessMonitor.isRevoked(),
                    true,
                    false,
                    duplicateIdentityAttempts,
                )
                // UI is set to Disconnected before any rejoin is scheduled, so a rejoin always
                // starts from a not-ready state.
                markMediaDisconnected()
                _uiState.update {
                    it.copy(
                        phase = ConnectionPhase.Disconnected,
                        statusDetail = "Connection temporarily unavailable. Trying again automatically.",
                        roomReady = false,
                    )
                }
                when {
                    shouldScheduleAppRejoin -> {
                        duplicateRetryJob?.cancel()
                        duplicateRetryJob = null
                        duplicateIdentityAttempts = 0
                        scheduleReconnect()
                    }
                    shouldScheduleBoundedDuplicateRetry -> scheduleBoundedDuplicateRetry()
                    else -> Log.i("SysaLixConnection", "disconnect reason=${event.reason} rejoin=false")
                }
            }
            is RoomEvent.TrackSubscribed -> {
                if (event.track.kind == Track.Kind.VIDEO) {
                    Log.i(
                        "SysaLixMedia",
                        "track subscribed kind=video identity=${event.participant.identity?.value} sid=${event.publication.sid}",
                    )
                }
                onTrackSubscribed(event)
                room?.let { reattachWantedVideo(it) }
                if (event.track.kind == Track.Kind.AUDIO) {
                    dumpAudioPath("trackSubscribed-audio")
                }
            }
            is RoomEvent.TrackPublished -> {
                // The host's own publications skip force-subscribe and video reattach and go to
                // the local-media handler instead.
                if (role == DeviceRole.HOST && isLocalParticipantEvent(event.participant)) {
                    onHostLocalMediaEvent("local_track_published")
                    return
                }
                forceSubscribePublishedTrack(event)
                room?.let { reattachWantedVideo(it) }
                scheduleDeferredTrackRebuild()
            }
            is RoomEvent.ParticipantConnected -> {
                Log.i("SysaLixMedia", "participant connected identity=${event.participant.identity?.value}")
                room?.let { reattachWantedVideo(it) }
                scheduleDeferredTrackRebuild()
            }
            is RoomEvent.ParticipantDisconnected,
            is RoomEvent.TrackUnsubscribed,
            is RoomEvent.TrackMuted,
            is RoomEvent.TrackUnmuted,
            is RoomEvent.TrackUnpublished -> {
                // Local host events return early, so reattachWantedVideo at the end of this branch
                // runs only for remote changes.
                if (role == DeviceRole.HOST) {
                    val localEvent = when (event) {
                        is RoomEvent.TrackUnpublished -> isLocalParticipantEvent(event.participant)
                        is RoomEvent.TrackMuted -> isLocalParticipantEvent(event.participant)
                        is RoomEvent.TrackUnmuted -> isLocalParticipantEvent(event.participant)
                        is RoomEvent.TrackUnsubscribed -> isLocalParticipantEvent(event.participant)
                        else -> false
                    }
                    if (localEvent) {
                        onHostLocalMediaEvent(
                            when (event) {
                                is RoomEvent.TrackUnpublished -> "local_track_unpublished"
                                is RoomEvent.TrackMuted -> "local_track_muted"
                                is RoomEvent.TrackUnmuted -> "local_track_unmuted"
                                is RoomEvent.TrackUnsubscribed -> "local_track_unsubscribed"
                                else -> "local_media"
                            },
                        )
                        return
                    }
                }
                // Unpublish refreshes guest/host state for any track kind. Unsubscribe, mute and
                // unmute refresh it only for video.
                when (event) {
                    is RoomEvent.ParticipantDisconnected -> {
                        Log.i("SysaLixMedia", "participant disconnected identity=${event.participant.identity?.value}")
                    }
                    is RoomEvent.TrackUnpublished -> {
                        val kind = event.publication.kind
                        Log.i("SysaLixMedia", "track unpublished kind=$kind identity=${event.participant.identity?.value}")
                        refreshGuestHostProductStateOnHostVideoChange(
                            event.participant.identity?.value,
                            event.publication.kind,
                        )
                    }
                    is RoomEvent.TrackUnsubscribed -> {
                        if (event.track.kind == Track.Kind.VIDEO) {
                            Log.i("SysaLixMedia", "track unsubscribed kind=video identity=${event.participant.identity?.value}")
                            refreshGuestHostProductStateOnHostVideoChange(
                                event.participant.identity?.value,
                                event.track.kind,
                            )
                        }
                    }
                    is RoomEvent.TrackMuted -> {
                        if (event.publication.kind == Track.Kind.VIDEO) {
                            Log.i("SysaLixMedia", "track muted kind=video identity=${event.participant.identity?.value}")
                            refreshGuestHostProductStateOnHostVideoChange(
                                event.participant.identity?.value,
                                event.publication.kind,
                            )
                        }
                    }
                    is RoomEvent.TrackUnmuted -> {
                        if (event.publication.kind == Track.Kind.VIDEO) {
                            Log.i("SysaLixMedia", "track unmuted kind=video identity=${event.participant.identity?.value}")
                            refreshGuestHostProductStateOnHostVideoChange(
                                event.participant.identity?.value,
                                event.publication.kind,
                            )
                        }
                    }
                    else -> Unit
                }
                room?.let { reattachWantedVideo(it) }
            }
            is RoomEvent.ActiveSpeakersChanged -> {
                if (role == DeviceRole.HOST) {
                    // Only guests count as active speakers on the host.
                    val speakers = event.speakers
                        .mapNotNull { it.identity?.value }
                        .filter { id ->
                            id != localIdentity && (hostIdentity.isNullOrBlank() || id != hostIdentity)
                        }
                    activeSpeakerTracker.onActiveSpeakers(speakers)
                    publishSpeakingState()
                }
            }
            else -> Unit
        }
    }

    /**
     * Non-host devices always report 0. Otherwise the count is the larger of the known guest
     * metadata and live remote participants other than host and self. For example, 2 metadata
     * entries and 3 qualifying remote participants give 3.
     */
    private fun hostGuestCount(): Int {
        if (role != DeviceRole.HOST) return 0
        val fromMeta = guestMetaByIdentity.size
        val remote = room?.remoteParticipants?.values?.count { p ->
            val id = p.identity?.value
            !id.isNullOrBlank() && id != hostIdentity && id != localIdentity
        } ?: 0
        return maxOf(fromMeta, remote)
    }

    /**
     * A null sleepMode counts as not sleeping.
     */
    private fun guestSleepingForBandwidth(): Boolean =
        role == DeviceRole.GUEST && sleepMode?.isSleeping() == true

    private fun hostSleepingForBandwidth(): Boolean =
        role == DeviceRole.HOST && sleepMode?.isSleeping() == true
}
