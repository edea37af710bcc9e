package com.sysalix.app.media.livekit

import android.util.Log
import com.sysalix.app.devicehealth.DeviceEventReporter
import com.sysalix.app.domain.model.DeviceRole
import com.sysalix.app.feature.guest.GuestHostMediaRecovery
import com.sysalix.app.feature.host.HostLocalPublicationRecovery
import com.sysalix.app.feature.host.HostVideoRecoveryTracker
import com.sysalix.app.feature.host.HostVideoRepairPolicy
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Locale

// This file shows one part of LiveKitSessionController. It covers the guest-side
// host media recovery, the host video watchdog with its repairs, and the local
// camera and microphone republish. Members used here but declared in other parts:
//   private fun ensureHostVideoSubscriptionsFor(participant: RemoteParticipant, nowMs: Long, liveSids: Set<String>?)
//   private fun ensureGuestHostVideoSubscription(room: Room)
//   private fun guestHostVideoSnapshot(room: Room): GuestHostVideoSnapshot
//   private fun guestWantsHostVideo(identity: String?): Boolean
//   fun rebuildTracks(room: Room)
//   private fun primaryVideo(participant: RemoteParticipant): VideoTrack?
//   private fun hostVideoRepairCandidates(room: Room): List<HostVideoRepairCandidate>
//   private class GuestHostVideoSnapshot
//   private class HostVideoRepairCandidate
class LiveKitSessionController {
    private val rendererPool = RemoteVideoRendererPool()
    private val resubscribeGate = HostVideoResubscribeGate()
    private val videoRecovery = HostVideoRecoveryTracker()
    private val guestVideoRecovery = HostVideoRecoveryTracker()
    private val hostLocalRecovery = HostLocalPublicationRecovery()
    private val guestDirectVideoHealth = DirectVideoRendererHealthTracker()
    private var guestHostStreamPausedReported = false
    private var guestHostStreamPausedSinceMs = 0L
    private var guestHostTrackSeenActive: Track? = null
    var room: Room? = null
    lateinit var eventReporter: DeviceEventReporter
    var sessionActive = false

    private var hostIdentity: String? = null
    private var hostCameraEnabled: Boolean = false
    private var hostNetworkPaused: Boolean = false
    private var role: DeviceRole? = null
    private lateinit var processId: String
    private lateinit var scope: CoroutineScope

    private fun considerLocalRepublish(
        current: Room,
        medium: HostLocalPublicationRecovery.Medium,
        wanted: Boolean,
        published: Boolean,
        nowMs: Long,
    ) {
        if (!hostLocalRecovery.shouldRepublish(medium, wanted, published, nowMs)) return
        // The attempt is recorded before the coroutine runs, so it counts even if the launch later
        // bails out on a changed room or role.
        val attempt = hostLocalRecovery.recordAttempt(medium, nowMs)
        Log.i("SysaLixMedia", "hostLocalRecovery medium=$medium attempt=$attempt republish=true")
        // Cycle the medium off and on in the controller scope, dropping out as soon
        // as the room or session has changed.
        scope.launch {
            if (room !== current || !sessionActive || role != DeviceRole.HOST) return@launch
            val isCamera = medium == HostLocalPublicationRecovery.Medium.CAMERA
            // A failed disable is swallowed so that the enable step still runs.
            runCatching {
                if (isCamera) current.localParticipant.setCameraEnabled(false)
                else current.localParticipant.setMicrophoneEnabled(false)
            }
            // setCameraEnabled and setMicrophoneEnabled suspend, so the room or session can change
            // between the off and on calls. This check keeps a stale room from being re-enabled.
            if (room !== current || !sessionActive) return@launch
            runCatching {
                if (isCamera) current.localParticipant.setCameraEnabled(true)
                else current.localParticipant.setMicrophoneEnabled(true)
            }
        }
    }

    // Guest-side reconciliation of the host video tile. Tracks whether a frame
    // stall is explained by the SFU pausing the same track that was active before,
    // lets GuestHostMediaRecovery decide the action and applies it within the
    // attempt budget of guestVideoRecovery.
    private fun runGuestHostMediaRecovery(current: Room, generation: Long, nowMs: Long) {
        // Trackers fall back to the key "host" when hostIdentity is null or blank. The participant
        // lookup below still compares against the raw hostIdentity.
        val identity = hostIdentity?.takeIf { it.isNotBlank() } ?: "host"
        // Replenish the attempt budget once the cooldown has elapsed so a later
        // recurrence can still recover.
        guestVideoRecovery.replenishIfCooldownElapsed(identity, nowMs, 60_000L)

        val snapshot = guestHostVideoSnapshot(current)
        val participant = current.remoteParticipants.values.firstOrNull { it.identity?.value == hostIdentity }
        val primary = participant?.let { primaryVideo(it) }
        // The last ACTIVE track is held by reference, so a new track object that starts out PAUSED
        // is not taken for an SFU pause of the same stream.
        if (primary != null && primary.streamState == Track.StreamState.ACTIVE) guestHostTrackSeenActive = primary
        val frameStalled = primary != null &&
            guestDirectVideoHealth.isFrameFlowStalled(identity, primary, nowMs)
        // SFU pause proxy: the same track that was ACTIVE is now PAUSED.
        val primaryPaused = primary?.streamState == Track.StreamState.PAUSED
        val sameTrackAsActive = primary != null && primary === guestHostTrackSeenActive
        val pausedOnSameTrack = sameTrackAsActive && primaryPaused
        if (frameStalled && pausedOnSameTrack) {
            // The episode start is set only on the first stalled-and-paused poll and kept on later
            // polls. suppressedBySfu measures the pause from it.
            if (guestHostStreamPausedSinceMs == 0L) guestHostStreamPausedSinceMs = nowMs
        } else {
            // Any poll that breaks the stalled-and-paused condition ends the episode and re-arms
            // the one-shot report.
            guestHostStreamPausedSinceMs = 0L
            guestHostStreamPausedReported = false
        }
        val suppressedBySfu = frameStalled && GuestHostMediaRecovery.stallSuppressedBySfuPause(
            streamCurrentlyPaused = primaryPaused,
            sameTrackAsActive = sameTrackAsActive,
            streamPausedSinceMs = guestHostStreamPausedSinceMs,
            nowMs = nowMs,
        )
        if (suppressedBySfu) {
            Log.i(
                "SysaLixMedia",
                "process=$processId session=$generation guestHostVideo stall skipped " +
                    "reason=sfu_stream_paused",
            )
        } else if (frameStalled && pausedOnSameTrack && !guestHostStreamPausedReported) {
            // The pause no longer suppresses the stall: report it once per episode.
            guestHostStreamPausedReported = true
            eventReporter.report(
                type = "MEDIA_HOST_STREAM_PAUSED_LONG",
                message = "Host stream paused >30s; recovering",
                category = "media",
                severity = "WARNING",
            )
        }
        // Recycle/destructive decisions keyed off frame stall must not treat an
        // SFU pause as a stuck decoder.
        val frameStalledRecoverable = frameStalled && !suppressedBySfu
        val action = GuestHostMediaRecovery.decide(
            wanted = guestWantsHostVideo(hostIdentity),
            participantPresent = snapshot.participantPresent,
            hostCameraEnabled = hostCameraEnabled,
            networkPaused = hostNetworkPaused,
            publicationPresent = snapshot.publicationPresent,
            trackReady = snapshot.trackReady,
            frameStalled = frameStalledRecoverable,
        )
        when (action) {
            GuestHostMediaRecovery.Action.LEAVE_ALONE -> {
                // Clear the recovery budget so a future recurrence starts fresh.
                guestVideoRecovery.onHealthy(identity)
                // Re-check the host video subscription on every poll.
                ensureGuestHostVideoSubscription(current)
            }
            GuestHostMediaRecovery.Action.WAIT_FOR_HOST -> {
                // Desired but not available yet: don't force a repair or consume the
                // budget, just record the wait and log it when it takes unusually long.
                val firstMs = guestVideoRecovery.noteWaiting(identity, nowMs)
                // The log only fires for polls within GUEST_VIDEO_STUCK_LOG_INTERVAL_MS of the
                // time noteWaiting returned. With a first wait at 0 ms, polls at 23_000 ms or
                // later stay silent.
                if (guestVideoRecovery.connectingUnusuallyLong(identity, nowMs) &&
                    nowMs - firstMs < GUEST_VIDEO_STUCK_LOG_INTERVAL_MS
                ) {
                    Log.i(
                        "SysaLixMedia",
                        "process=$processId session=$generation guestHostVideo waiting " +
                            "participant=${snapshot.participantPresent} publication=${snapshot.publicationPresent}",
                    )
                }
            }
            GuestHostMediaRecovery.Action.HEALTHY -> {
                // A healthy poll clears the resubscribe gate's stall state for this publication
                // SID.
                snapshot.publicationSid?.let { resubscribeGate.noteStallCleared(it) }
                guestVideoRecovery.onHealthy(identity)
            }
            GuestHostMediaRecovery.Action.GATED_RESUBSCRIBE -> {
                guestVideoRecovery.noteWaiting(identity, nowMs)
                // Returning here exits the whole pass; this is the last branch.
                if (!guestVideoRecovery.shouldReattach(identity, nowMs)) return
                // For a real stall, the already attached host publication is cycled. Otherwise the
                // subscription is re-checked, and that always counts as a recovery.
                val didRecover = if (frameStalledRecoverable) {
                    val attached = participant?.trackPublications?.values
                        ?.filterIsInstance<RemoteTrackPublication>()
                        ?.firstOrNull { it.kind == Track.Kind.VIDEO && it.track != null }
                    attached != null && cycleAttachedStall(attached, identity, nowMs)
                } else {
                    ensureGuestHostVideoSubscription(current)
                    true
                }
                // The budget is spent only when a cycle or subscription check actually ran. A gate
                // refusal or no attached video publication costs nothing.
                if (!didRecover) return
                val attempts = guestVideoRecovery.recordAttempt(identity, nowMs)
                Log.i(
                    "SysaLixMedia",
                    "process=$processId session=$generation guestHostVideo recover " +
                        "attempt=$attempts stalled=$frameStalledRecoverable",
                )
            }
        }
    }

    // Forces a fresh decoder attach by unsubscribing then resubscribing an already-
    // bound host publication whose frames stalled. Gated per publication SID to
    // prevent a rebind storm. Returns true if a cycle was performed.
    private fun cycleAttachedStall(
        pub: RemoteTrackPublication,
        identity: String,
        nowMs: Long,
    ): Boolean {
        if (!resubscribeGate.shouldCycleAttachedStall(pub.sid, nowMs)) return false
        runCatching {
            // Unsubscribe comes before subscribe. The reverse order would leave the track
            // unsubscribed.
            pub.setSubscribed(false)
            pub.setSubscribed(true)
        }
        // The gate is marked as cycled even when setSubscribed threw, so a failing cycle is still
        // rate-limited. The method returns true, and the caller counts that as an attempt.
        resubscribeGate.onAttachedStallCycled(pub.sid, nowMs)
        Log.i("SysaLixMedia", "resubscribe identity=$identity sid=${pub.sid} reason=stalled_frames_gate")
        return true
    }

    // Host-side video reconciliation. Rebuilds the tracks when a repair other than
    // a frame-flow cycle was run.
    private fun runHostVideoWatchdogPass(current: Room, generation: Long, nowMs: Long) {
        val candidates = hostVideoRepairCandidates(current)
        // Tracker entries are kept only for current candidates.
        videoRecovery.retainOnly(candidates.map { it.identity }.toSet())

        var repaired = false
        for (c in candidates) {
            if (!c.needsRepair) {
                videoRecovery.onHealthy(c.identity)
                continue
            }
            // The wait is noted before the long-connect and reattach checks, which both depend on
            // it.
            videoRecovery.noteWaiting(c.identity, nowMs)
            if (videoRecovery.connectingUnusuallyLong(c.identity, nowMs)) {
                Log.i(
                    "SysaLixConnection",
                    "process=$processId session=$generation guest=${c.identity} " +
                        "connecting_video stale attempts=${videoRecovery.attempts(c.identity)} " +
                        "reason=${c.reason}",
                )
            }
            if (!videoRecovery.shouldReattach(c.identity, nowMs)) continue
            // On the host side, the attempt is recorded before the repair, whatever the repair
            // does.
            val attempts = videoRecovery.recordAttempt(c.identity, nowMs)
            Log.i(
                "SysaLixMedia",
                "process=$processId session=$generation host video watchdog reattach " +
                    "guest=${c.identity} attempt=$attempts reason=${c.reason}",
            )
            repairGuestVideo(current, c, nowMs)
            // A frame-flow cycle needs no full track rebuild.
            if (c.reason != HostVideoRepairPolicy.Reason.STALLED_FRAME_FLOW) repaired = true
        }
        // The tracks are rebuilt once after all candidates, not once per repaired guest.
        if (repaired) rebuildTracks(current)
    }

    // Applies the repair that the candidate's reason calls for to the guest's video.
    private fun repairGuestVideo(current: Room, candidate: HostVideoRepairCandidate, nowMs: Long) {
        // If the guest has left since the candidates were built, nothing is repaired, but the
        // attempt above is already recorded.
        val participant = current.remoteParticipants.values
            .firstOrNull { it.identity?.value == candidate.identity } ?: return
        // Every attached video publication of the guest is cycled, each one gated separately by
        // its SID.
        if (candidate.reason == HostVideoRepairPolicy.Reason.STALLED_FRAME_FLOW) {
            participant.trackPublications.values
                .filterIsInstance<RemoteTrackPublication>()
                .filter { it.kind == Track.Kind.VIDEO && it.track != null }
                .forEach { cycleAttachedStall(it, candidate.identity, nowMs) }
            return
        }
        if (HostVideoRepairPolicy.repairUsesResubscribe(candidate.reason)) {
            ensureHostVideoSubscriptionsFor(participant, nowMs, null)
        }
        // The primary video is read after any resubscribe, so it reflects that step.
        val track = primaryVideo(participant)
        if (track != null && HostVideoRepairPolicy.repairUsesForceResink(candidate.reason)) {
            rendererPool.forceResink(
                candidate.identity,
                current,
                track,
                "repair_" + candidate.reason.name.lowercase(Locale.ROOT),
            )
        } else if (track != null && candidate.reason == HostVideoRepairPolicy.Reason.NO_USABLE_TRACK) {
            rendererPool.rebindIfPresent(candidate.identity, current, track, "repair_track_appeared")
        }
    }

}

// Limit for the host video waiting diagnostic in runGuestHostMediaRecovery.
private const val GUEST_VIDEO_STUCK_LOG_INTERVAL_MS = 23_000L
