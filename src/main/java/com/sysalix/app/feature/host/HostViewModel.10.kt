package com.sysalix.app.feature.host

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.sysalix.app.SysaLixApp
import com.sysalix.app.domain.model.GuestTile
import com.sysalix.app.media.audio.HostAlertPlayer
import com.sysalix.app.media.livekit.ConnectionPhase
import com.sysalix.app.media.livekit.LiveKitSessionController
import com.sysalix.app.media.livekit.MediaUiState
import com.sysalix.app.media.livekit.RemoteVideoSlot
import com.sysalix.app.service.SysaLixSessionService
import kotlinx.coroutines.Job

/**
 * Every job field is cancelled in onCleared, so a new job field needs a matching cancel there.
 */
class HostViewModel(application: Application) : AndroidViewModel(application) {
    private val app = SysaLixApp.get()
    private val liveKit: LiveKitSessionController = app.liveKitController
    val alerts = HostAlertPlayer()
    private var pollJob: Job? = null
    private var mediaStateJob: Job? = null
    private var pauseTickJob: Job? = null
    private var mediaOffTickJob: Job? = null
    private var emergencyLeaseJob: Job? = null
    private var callExpiryJob: Job? = null
    private var guestSleepBoundaryJob: Job? = null
    private var lastGuestPresenceLog: String? = null

    private fun logGuestPresenceIfNeeded(guests: List<GuestTile>, media: MediaUiState) {
        // An empty list logs nothing and keeps the previous snapshot, so the same state seen again
        // after a gap of no guests is not logged twice.
        if (guests.isEmpty()) return
        // Each guest gives one segment, joined with " | ", so a single log line covers the whole
        // grid.
        val snapshot = guests.joinToString(" | ") { guest ->
            val slot: RemoteVideoSlot? = media.guestVideos.firstOrNull { it.identity == guest.identity }
            val hasVideo = slot != null
            val hasTrack = slot?.videoTrack != null
            // A guest without a media slot counts as having its renderer bound.
            val rendererBound = slot?.rendererBound ?: true
            val surface = HostGuestPresencePolicy.tileSurface(
                sleeping = guest.sleeping,
                paused = guest.paused,
                online = guest.isOnline,
                cameraEnabled = guest.cameraEnabled,
                hasMediaSlot = hasVideo,
                hasVideoTrack = hasTrack,
                rendererBound = rendererBound,
            )
            val contradictions = StateContradiction.codes(
                online = guest.isOnline,
                mediaSlotExists = hasVideo,
                videoTrackPresent = hasTrack,
                cameraEnabled = guest.cameraEnabled,
                paused = guest.paused,
                sleeping = guest.sleeping,
                roomConnected = media.phase == ConnectionPhase.Connected,
                roomReady = media.roomReady,
                rendererBound = slot?.hasVideo == true,
                rendererNoVideoAgeMs = if (
                    HostGridTileStatus.waitingForVideo(
                        guest.paused,
                        guest.cameraEnabled,
                        guest.isOnline,
                        hasTrack,
                        guest.sleeping,
                        hasVideo,
                        rendererBound,
                    ) && media.connectingStartedAtEpochMs > 0L
                ) {
                    // The age counts from when connecting started, for example 4,500 - 1,000 =
                    // 3,500 ms.
                    System.currentTimeMillis() - media.connectingStartedAtEpochMs
                } else {
                    // Zero is used when the tile is not waiting for video or no connecting start
                    // time has been recorded.
                    0L
                },
            )
            HostGuestPresencePolicy.logLine(
                guestIdentity = guest.identity.ifBlank { guest.memberId },
                online = guest.isOnline,
                hasMediaSlot = hasVideo,
                hasVideoTrack = slot?.hasVideo == true || hasTrack,
                rendererBound = hasTrack,
                paused = guest.paused,
                cameraEnabled = guest.cameraEnabled,
                sleeping = guest.sleeping,
                lastSeenAgeSeconds = guest.lastSeenAgeSeconds,
                surfaceState = surface,
            ).let { line ->
                if (contradictions.isEmpty()) {
                    line
                } else {
                    "$line contradictions=${contradictions.joinToString(",")}"
                }
            }
        }
        // Identical snapshots are logged only once; a line is written only when some guest's state
        // differs from the last logged snapshot.
        if (snapshot == lastGuestPresenceLog) return
        lastGuestPresenceLog = snapshot
        Log.i("SysaLixMedia", snapshot)
    }

    override fun onCleared() {
        // The emergency is cancelled before its lease job is cancelled below.
        cancelEmergency(reason = "cleared")
        pollJob?.cancel()
        mediaStateJob?.cancel()
        pauseTickJob?.cancel()
        mediaOffTickJob?.cancel()
        emergencyLeaseJob?.cancel()
        callExpiryJob?.cancel()
        guestSleepBoundaryJob?.cancel()
        alerts.stop()
        // The LiveKit session is stopped before the foreground service, and super.onCleared() runs
        // last.
        liveKit.stopSession()
        SysaLixSessionService.stop(app)
        super.onCleared()
    }
}
