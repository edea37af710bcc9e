package com.sysalix.app.media.livekit

import android.util.Log
import com.sysalix.app.core.auth.DeviceAccessMonitor
import com.sysalix.app.devicehealth.DeviceEventReporter
import com.sysalix.app.devicehealth.DeviceHealthCollector
import com.sysalix.app.domain.model.MediaSessionState
import com.sysalix.app.media.sleep.SleepMediaStateReconcile
import com.sysalix.app.media.sleep.SleepModeCoordinator
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@Singleton
class LiveKitSessionController @Inject constructor(
    private val accessMonitor: DeviceAccessMonitor,
    private val sleepMode: SleepModeCoordinator?,
    private val bodyVisionOrchestrator: com.sysalix.app.perception.bodyvision.BodyVisionOrchestrator,
    private val sharedMediaState: SharedMediaStateStore,
    private val mediaStatePoller: SharedMediaStatePoller,
    private val headlessMediaHost: HeadlessMediaHost,
    private val healthCollector: DeviceHealthCollector,
    private val eventReporter: DeviceEventReporter,
) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the poller or other launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var sessionActive = false
    private var mediaPollJob: Job? = null
    private var mediaConnectLock: Job? = null
    private var serverReachable: Boolean? = null
    private var networkAvailable: Boolean? = null
    private var duplicateIdentityAttempts = 0
    private var duplicateRetryJob: Job? = null
    private var lastMediaConnectedAt: String? = null
    private var lastMediaDisconnectedAt: String? = null
    private var mediaSessionConnected = false
    private val reportedCameraPermissionDenied = AtomicBoolean(false)
    private val reportedMicPermissionDenied = AtomicBoolean(false)

    private fun markMediaConnected() {
        // A successful connect clears the duplicate-identity retry state and cancels any pending
        // retry.
        duplicateIdentityAttempts = 0
        duplicateRetryJob?.cancel()
        duplicateRetryJob = null
        // Instant.toString gives an ISO-8601 UTC string.
        lastMediaConnectedAt = Instant.now().toString()
        // The connected event fires only on the false-to-true transition, while the timestamp
        // refreshes on every call.
        if (!mediaSessionConnected) {
            mediaSessionConnected = true
            eventReporter.report(
                "MEDIA_CONNECTED",
                "Media session connected",
                "media",
            )
        }
    }

    private fun markMediaDisconnected() {
        mediaSessionConnected = false
        lastMediaDisconnectedAt = Instant.now().toString()
        eventReporter.report(
            "MEDIA_DISCONNECTED",
            "Media session disconnected",
            "media",
            "WARNING",
        )
    }

    private fun noteServerReachable(reachable: Boolean) {
        val previous = serverReachable
        serverReachable = reachable
        // The first observation only records a baseline, so startup never reports a restore or
        // outage. Repeated identical values also stay silent.
        if (previous == null || previous == reachable) {
            return
        }
        if (reachable) {
            eventReporter.report(
                "DJANGO_RESTORED",
                "Backend reachable again",
                "network",
            )
        } else {
            eventReporter.report(
                "DJANGO_UNREACHABLE",
                "Backend temporarily unreachable",
                "network",
                "WARNING",
            )
        }
    }

    private fun noteNetworkState() {
        val snapshot = healthCollector.collect()
        // && binds tighter than ||, so this reads internetAvailable == true OR (connectivity
        // non-null and not "none"). A null connectivity with no internet flag counts as
        // unavailable.
        val available = snapshot.internetAvailable == true ||
            snapshot.connectivity != null && snapshot.connectivity != "none"
        val previous = networkAvailable
        networkAvailable = available
        // The first snapshot sets the baseline without reporting, as with server reachability.
        if (previous == null) {
            return
        }
        if (previous && !available) {
            eventReporter.report(
                "NETWORK_LOST",
                "Network connectivity lost",
                "network",
                "WARNING",
            )
        } else if (!previous && available) {
            eventReporter.report(
                "NETWORK_RESTORED",
                "Network connectivity restored",
                "network",
            )
        }
    }

    private fun reportPermissionEventsIfNeeded() {
        val cameraGranted = healthCollector.hasCameraPermission()
        val micGranted = healthCollector.hasMicrophonePermission()
        if (!cameraGranted) {
            // compareAndSet reports a denial once per episode. The reset on grant lets a later
            // revocation report again.
            if (reportedCameraPermissionDenied.compareAndSet(false, true)) {
                eventReporter.report(
                    "PERMISSION_DENIED_CAMERA",
                    "Camera permission denied",
                    "permission",
                    "WARNING",
                )
            }
        } else {
            reportedCameraPermissionDenied.set(false)
        }
        if (!micGranted) {
            if (reportedMicPermissionDenied.compareAndSet(false, true)) {
                eventReporter.report(
                    "PERMISSION_DENIED_MICROPHONE",
                    "Microphone permission denied",
                    "permission",
                    "WARNING",
                )
            }
        } else {
            reportedMicPermissionDenied.set(false)
        }
    }

    private fun startMediaStatePolling() {
        // Cancelling first keeps at most one poll job running. The { sessionActive } lambda is
        // read on each poll, not captured once.
        mediaPollJob?.cancel()
        mediaPollJob = mediaStatePoller.start(
            scope,
            { sessionActive },
            ::applyMediaState,
            ::reconcileSleepFromStaleSnapshot,
            ::reportAccessFailure,
        )
    }

    suspend fun refreshMediaState() {
        mediaStatePoller.refreshNow(
            ::applyMediaState,
            ::reconcileSleepFromStaleSnapshot,
            ::reportAccessFailure,
        )
    }

    internal fun ingestMediaState(state: MediaSessionState) {
        // Snapshots older than the applied one only trigger a sleep recompute.
        if (!mediaStatePoller.shouldApply(state, mediaStatePoller.state.value)) {
            reconcileSleepFromStaleSnapshot(state)
            return
        }
        // Publishing before applying makes later shouldApply checks compare against this snapshot.
        mediaStatePoller.publish(state)
        applyMediaState(state)
    }

    private fun reconcileSleepFromStaleSnapshot(state: MediaSessionState) {
        if (!SleepMediaStateReconcile.mustRecomputeWhenSnapshotDiscarded()) return
        Log.i(
            "SysaLixSleep",
            "sleep sequencing discarded " +
                "generated_at=${state.generatedAtEpochMs} " +
                "applied=${mediaStatePoller.state.value?.generatedAtEpochMs ?: 0L} " +
                "payload_sleeping=${state.sleepSchedule?.sleeping} " +
                "payload_in_window=${state.sleepSchedule?.inWindow} " +
                "recomputing",
        )
        // This is a no-op when no sleep coordinator is injected.
        sleepMode?.recompute("stale_snapshot")
    }

    private fun reportAccessFailure(error: Throwable) {
        accessMonitor.recordFailure(error)
        if (accessMonitor.isRevoked() && sessionActive) {
            // Teardown runs on the controller scope rather than the caller's, and only while a
            // session is active.
            scope.launch { teardownForRevocation() }
        }
    }
}
