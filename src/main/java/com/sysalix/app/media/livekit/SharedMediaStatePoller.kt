/*
 * Keeps the latest MediaSessionState in a StateFlow, filled by periodic or on-demand fetches and
 * by direct publish calls. Every path goes through shouldApply, so a snapshot replaces the held
 * one only when it is newer by generatedAtEpochMs or when either timestamp is non-positive. start
 * and refreshNow both run pollOnce, which fetches, sends the result to onFailure, onStale or
 * onSuccess, and publishes only fresh snapshots.
 */
package com.sysalix.app.media.livekit

import com.sysalix.app.domain.model.MediaSessionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SharedMediaStatePoller(
    private val fetch: suspend () -> MediaSessionState,
    private val intervalMs: Long = DEFAULT_INTERVAL_MS,
) {
    private val _state = MutableStateFlow<MediaSessionState?>(null)
    val state: StateFlow<MediaSessionState?> = _state.asStateFlow()

    /**
     * A null current maps to 0, so the first snapshot is always accepted; with current at 1000, an
     * incoming 1000 is rejected but an incoming 0 is accepted.
     */
    fun shouldApply(incoming: MediaSessionState, current: MediaSessionState?): Boolean {
        return SnapshotSequencing.shouldApply(
            incomingEpochMs = incoming.generatedAtEpochMs,
            appliedEpochMs = current?.generatedAtEpochMs ?: 0L,
        )
    }

    fun publish(state: MediaSessionState) {
        if (!shouldApply(state, _state.value)) return
        _state.value = state
    }

    fun start(
        scope: CoroutineScope,
        isActiveSession: () -> Boolean = { true },
        onSuccess: suspend (MediaSessionState) -> Unit = {},
        onStale: suspend (MediaSessionState) -> Unit = {},
        onFailure: (Throwable) -> Unit = {},
    ): Job {
        return scope.launch {
            // isActiveSession is checked before each fetch, so once it returns false the loop ends
            // after the current delay.
            while (isActive && isActiveSession()) {
                pollOnce(onSuccess, onStale, onFailure)
                delay(intervalMs)
            }
        }
    }

    suspend fun refreshNow(
        onSuccess: suspend (MediaSessionState) -> Unit = {},
        onStale: suspend (MediaSessionState) -> Unit = {},
        onFailure: (Throwable) -> Unit = {},
    ) {
        pollOnce(onSuccess, onStale, onFailure)
    }

    private suspend fun pollOnce(
        onSuccess: suspend (MediaSessionState) -> Unit,
        onStale: suspend (MediaSessionState) -> Unit,
        onFailure: (Throwable) -> Unit,
    ) {
        val next = runCatching { fetch() }.getOrElse {
            onFailure(it)
            return
        }
        // Stale snapshots go to onStale and leave state unchanged.
        if (!shouldApply(next, _state.value)) {
            onStale(next)
            return
        }
        publish(next)
        onSuccess(next)
    }

    private companion object {
        const val DEFAULT_INTERVAL_MS = 2_000L
    }
}
