/*
 * Sealed set of reconnect-loop events: loop start, backoff sleeps and wake-ups, immediate retry
 * requests, attempt start, success and failure, and owner stop, carrying attempt numbers, delays
 * and the failure cause.
 */
package com.sysalix.app.media.livekit

sealed class ReconnectCoordinatorEvent {
    data object LoopStarted : ReconnectCoordinatorEvent()

    data class Sleeping(val delayMs: Long, val attempt: Int) : ReconnectCoordinatorEvent()

    data class ImmediateRetryRequested(val attemptInFlight: Boolean) : ReconnectCoordinatorEvent()

    data object BackoffWoken : ReconnectCoordinatorEvent()

    data class AttemptStarted(val attempt: Int, val immediate: Boolean) : ReconnectCoordinatorEvent()

    data class AttemptSucceeded(val attempt: Int) : ReconnectCoordinatorEvent()

    data class AttemptFailed(
        val attempt: Int,
        val error: Throwable,
    ) : ReconnectCoordinatorEvent()

    data object OwnerStopped : ReconnectCoordinatorEvent()
}
