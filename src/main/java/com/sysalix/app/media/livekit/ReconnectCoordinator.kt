package com.sysalix.app.media.livekit

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

/**
 * Serialized reconnect loop with a single owner that:
 * - starts at most one loop (synchronized ensureLoop/requestImmediate);
 * - runs at most one attempt at a time ([isAttemptInFlight] is cleared once
 *   the attempt returns, fails or is cancelled);
 * - collapses immediate requests during an attempt or a loop start into one
 *   catch-up retry;
 * - advances backoff attempt numbers after failed attempts and resets them
 *   when the backoff sleep is woken or skipped.
 *
 * [scope] hosts the loop; call [stop] to cancel it.
 *
 * [attempt] must be suspending and cooperative on cancellation when the caller
 * wants prompt abort.
 */
class ReconnectCoordinator(
    private val scope: CoroutineScope,
    private val canRun: () -> Boolean,
    private val delayForAttempt: (attempt: Int) -> Long = { ReconnectPolicy.delayForAttempt(it) },
    private val attempt: suspend (attempt: Int) -> Unit,
    private val onEvent: (ReconnectCoordinatorEvent) -> Unit = {},
) {
    private val lock = Any()
    private val epoch = AtomicInteger(0)
    private val retryAgainImmediately = AtomicBoolean(false)
    private var ownerJob: Job? = null
    private var starting = false

    @Volatile
    var isAttemptInFlight: Boolean = false
        private set

    var attemptsStarted: Int = 0
        private set

    var loopsStarted: Int = 0
        private set

    // Capacity 1 with DROP_OLDEST makes trySend never fail and folds repeated wakes into one.
    internal var wake = Channel<Unit>(1, BufferOverflow.DROP_OLDEST)

    val isLoopActive: Boolean
        get() = ownerJob?.isActive == true

    /**
     * Starts the loop when idle; does nothing while a loop is already
     * running or being started.
     */
    fun ensureLoop() {
        if (!canRun()) return
        if (!claimStart()) return
        try {
            startLoop(immediate = false)
        } finally {
            // Cleared even if startLoop throws; otherwise claimStart would refuse every later
            // start.
            synchronized(lock) { starting = false }
        }
    }

    /**
     * Asks for an attempt without waiting for the backoff: starts the loop
     * immediately when idle, wakes a sleeping loop, or queues a single
     * [retryAgainImmediately] while an attempt is in flight or a start is in progress.
     */
    fun requestImmediate() {
        if (!canRun()) return
        val inFlight = isAttemptInFlight
        onEvent(ReconnectCoordinatorEvent.ImmediateRetryRequested(inFlight))
        if (!claimStart()) {
            synchronized(lock) {
                if (!canRun()) return
                // The loop ended after claimStart failed, so there is nothing to wake or queue
                // for.
                if (!isAttemptInFlight && !starting && ownerJob?.isActive != true) return
                if (ownerJob?.isActive == true && !isAttemptInFlight && !starting) {
                    wake.trySend(Unit)
                } else {
                    retryAgainImmediately.set(true)
                }
            }
            return
        }
        try {
            startLoop(immediate = true)
        } finally {
            synchronized(lock) { starting = false }
        }
    }

    /**
     * Claim the right to call [startLoop]. Returns true only if this caller
     * is the single loop starter (owner inactive and no start in progress).
     */
    private fun claimStart(): Boolean {
        synchronized(lock) {
            if (!canRun()) return false
            if (ownerJob?.isActive == true || starting) return false
            starting = true
            // Cleared at the claim, so a request queued while this start runs is kept.
            retryAgainImmediately.set(false)
            return true
        }
    }

    /**
     * Cancel the owner. Idempotent; [ReconnectCoordinatorEvent.OwnerStopped]
     * is reported only when an owner existed.
     */
    fun stop() {
        epoch.incrementAndGet()
        retryAgainImmediately.set(false)
        var hadJob = false
        synchronized(lock) {
            if (ownerJob != null) hadJob = true
            ownerJob?.cancel()
            ownerJob = null
        }
        if (hadJob) onEvent(ReconnectCoordinatorEvent.OwnerStopped)
    }

    private fun startLoop(immediate: Boolean) {
        // Captured before launch; a stop() after this point makes the body return at its first
        // epoch check.
        val startEpoch = epoch.get()
        // Fresh wake channel per loop, used to cut a backoff sleep short.
        wake = newWakeChannel()
        loopsStarted += 1
        // Lazy start lets ownerJob be recorded before the body runs, so stop() can always find and
        // cancel this job.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            if (epoch.get() != startEpoch || !canRun()) return@launch
            onEvent(ReconnectCoordinatorEvent.LoopStarted)
            runLoop(startEpoch, immediate)
        }
        synchronized(lock) { ownerJob = job }
        job.start()
    }

    private suspend fun runLoop(startEpoch: Int, firstImmediate: Boolean) {
        var failures = 0
        var immediate = firstImmediate
        // Single owner: no CAS on in-flight — only this coroutine calls attempt.
        while (true) {
            if (!stillOwns(startEpoch)) return
            // getAndSet consumes the flag, so any number of requests made during one attempt give
            // a single catch-up retry.
            val skipWait = immediate || retryAgainImmediately.getAndSet(false)
            if (skipWait) {
                failures = 0
            } else {
                // Example: a loop started by ensureLoop sleeps delayForAttempt(1), then
                // delayForAttempt(2) after a failure; a wake during a sleep resets the count, so
                // the next failure sleeps delayForAttempt(1) again.
                val delayFailures = failures + 1
                failures = delayFailures
                val delayMs = delayForAttempt(delayFailures.coerceAtLeast(1))
                onEvent(ReconnectCoordinatorEvent.Sleeping(delayMs, delayFailures))
                // Returns null when the delay runs out and Unit when a wake arrives first; only a
                // wake resets the failure count.
                val woken = withTimeoutOrNull(delayMs) { wake.receive() }
                if (!stillOwns(startEpoch)) return
                if (woken != null) {
                    onEvent(ReconnectCoordinatorEvent.BackoffWoken)
                    failures = 0
                }
            }
            if (!stillOwns(startEpoch)) return
            // Counts attempts across all loops and is never reset.
            val attemptNo = attemptsStarted + 1
            // Drops a wake that arrived after the sleep ended, so it cannot cut short the next
            // backoff sleep.
            wake.tryReceive()
            attemptsStarted = attemptNo
            isAttemptInFlight = true
            onEvent(ReconnectCoordinatorEvent.AttemptStarted(attemptNo, skipWait))
            try {
                attempt(attemptNo)
                onEvent(ReconnectCoordinatorEvent.AttemptSucceeded(attemptNo))
                // Success ends the loop, letting a later ensureLoop or requestImmediate start a
                // new one.
                return
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                onEvent(ReconnectCoordinatorEvent.AttemptFailed(attemptNo, e))
            } finally {
                isAttemptInFlight = false
            }
            immediate = false
        }
    }

    private suspend fun stillOwns(startEpoch: Int): Boolean =
        epoch.get() == startEpoch && canRun() && coroutineContext.isActive

    private fun newWakeChannel() =
        Channel<Unit>(capacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
}
