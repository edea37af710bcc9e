/*
 * Runs two coroutine loops for a session generation. One is a one-shot watchdog that calls
 * onConnectingStale after connectingStaleMs if the phase is still Connecting or Reconnecting. The
 * other is a heartbeat that calls onHostVideoTick every videoIntervalMs while the phase is
 * Connected. Arming cancels the earlier job of the same kind before launching a new one, and each
 * loop checks stillOwns before acting.
 */
package com.sysalix.app.media.livekit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Owns the connecting-stale watchdog and the host-video heartbeat loop for a
 * media-session generation. Both loops stop once [canRun] turns false or the
 * generation moves on.
 */
internal class SessionWatchdogOwner(
    private val scope: CoroutineScope,
    private val canRun: () -> Boolean,
    private val currentGeneration: () -> Long,
    private val currentPhase: () -> ConnectionPhase,
    private val onConnectingStale: (generation: Long) -> Unit,
    private val onHostVideoTick: (generation: Long) -> Unit,
    private val connectingStaleMs: Long = SessionConnectivityPolicy.CONNECTING_STALE_MS,
    private val videoIntervalMs: Long = 8_000L,
) {
    /**
     * Counts every arm that launches a job, including ones that replace a running job.
     */
    var connectingArmedCount: Int = 0
        private set

    var hostVideoArmedCount: Int = 0
        private set

    var connectingStaleFires: Int = 0
        private set

    var hostVideoTicks: Int = 0
        private set

    var lastConnectingGeneration: Long = 0L
        private set

    var lastHostVideoGeneration: Long = 0L
        private set

    private var connectingJob: Job? = null
    private var videoJob: Job? = null

    val isConnectingActive: Boolean
        get() = connectingJob?.isActive == true

    val isHostVideoActive: Boolean
        get() = videoJob?.isActive == true

    /**
     * When hostVideo is false, any heartbeat from an earlier arm is cancelled rather than left
     * running.
     */
    fun arm(generation: Long, hostVideo: Boolean) {
        if (!canRun()) {
            stop()
            return
        }
        armConnecting(generation)
        if (hostVideo) {
            armHostVideo(generation)
        } else {
            videoJob?.cancel()
            videoJob = null
        }
    }

    fun armConnecting(generation: Long) {
        if (!canRun()) {
            connectingJob?.cancel()
            connectingJob = null
            return
        }
        // Cancelling restarts the timer: with the default delay, arming at 0 and again at 30_000
        // fires at 75_000, not at 45_000.
        connectingJob?.cancel()
        connectingArmedCount++
        lastConnectingGeneration = generation
        connectingJob = scope.launch {
            delay(connectingStaleMs)
            // Re-checked after the wait, because the generation or canRun may have changed in the
            // meantime.
            if (!stillOwns(generation)) return@launch
            if (!SessionConnectivityPolicy.connectingWatchShouldKick(currentPhase())) return@launch
            connectingStaleFires++
            onConnectingStale(generation)
        }
    }

    fun armHostVideo(generation: Long) {
        if (!canRun()) {
            videoJob?.cancel()
            videoJob = null
            return
        }
        videoJob?.cancel()
        hostVideoArmedCount++
        lastHostVideoGeneration = generation
        videoJob = scope.launch {
            if (!isActive || !canRun()) return@launch
            // The first tick comes one interval after arming, not at once.
            delay(videoIntervalMs)
            while (stillOwns(generation)) {
                // Outside Connected the tick is skipped, but the loop keeps running.
                if (currentPhase() == ConnectionPhase.Connected) {
                    hostVideoTicks++
                    onHostVideoTick(generation)
                }
                if (!isActive || !canRun()) return@launch
                delay(videoIntervalMs)
            }
        }
    }

    /** Cancels the connecting-stale watchdog. */
    fun cancelConnecting() {
        // The heartbeat is left running.
        connectingJob?.cancel()
        connectingJob = null
    }

    /** Cancels both loops. */
    fun stop() {
        connectingJob?.cancel()
        videoJob?.cancel()
        connectingJob = null
        videoJob = null
    }

    /**
     * Owns only while canRun holds and staleJoinMustAbort does not flag the generation against
     * currentGeneration.
     */
    private fun stillOwns(generation: Long): Boolean =
        canRun() && !HostSessionBootstrapPolicy.staleJoinMustAbort(
            generation,
            currentGeneration(),
        )
}
