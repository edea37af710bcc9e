package com.sysalix.app.media.livekit

import android.util.Log
import com.sysalix.app.core.auth.DeviceAccessMonitor
import com.sysalix.app.devicehealth.DeviceEventReporter
import com.sysalix.app.domain.model.DeviceRole
import io.livekit.android.room.Room
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LiveKitSessionController(
    private val scope: CoroutineScope,
    private val eventReporter: DeviceEventReporter,
    private val processId: String
) {
    private lateinit var role: DeviceRole
    private val _uiState = MutableStateFlow(MediaUiState())

    private var room: Room? = null
    private var sessionActive = false
    private var reconnectAttempt = 0
    private var reconnectGeneration = 0L
    private var recentReconnectCount = 0
    private var wasReconnecting = false
    private var lastSuccessfulReconnectAt: String? = null

    private val reconnectOwner = ReconnectCoordinator()
    @Volatile
    private var sdkReconnectInProgress = false
    private var sdkResumeDeadlineJob: Job? = null
    private val accessMonitor = DeviceAccessMonitor()
    private val mediaQuality = MediaQualityTracker()

    private var duplicateIdentityAttempts = 0
    private var duplicateRetryJob: Job? = null

    private fun handleJoinFailure(error: Exception) {
        // Checked first so a cancelled join is never passed to recordFailure and cannot count
        // toward revocation.
        if (error is CancellationException) {
            Log.i("SysaLixConnection", "join cancelled — not treating as connection failure")
            return
        }
        val terminal = accessMonitor.recordFailure(error)
        // A terminal failure tears the session down and returns before any reconnect is scheduled.
        if (terminal) {
            teardownForRevocation()
            return
        }
        if (ReconnectMessaging.preferReconnecting(error)) {
            _uiState.update { state ->
                state.copy(
                    phase = ConnectionPhase.Reconnecting,
                    error = "Connection temporarily unavailable. Trying again automatically."
                )
            }
        } else {
            _uiState.update { state ->
                state.copy(
                    phase = ConnectionPhase.Error,
                    error = ReconnectMessaging.userFacingMessage(error)
                )
            }
        }
        // Reached by both the reconnecting and the error branch; the UI message differs but a
        // retry is still scheduled.
        scheduleReconnect()
    }

    fun retryNow(
        trigger: SessionReconnectPolicy.RetryTrigger = SessionReconnectPolicy.RetryTrigger.USER
    ): Boolean {
        if (!retryAllowed(trigger)) {
            Log.i(
                "SysaLixConnection",
                "retry ignored trigger=$trigger sdkReconnect=$sdkReconnectInProgress " +
                    "phase=${_uiState.value.phase} roomReady=${_uiState.value.roomReady}"
            )
            // False tells the caller the retry was ignored, not merely delayed.
            return false
        }
        scope.launch {
            // State can change between the caller's check and this coroutine running, so the
            // policy is asked again before the immediate retry is requested.
            if (!retryAllowed(trigger)) return@launch
            reconnectOwner.requestImmediate()
        }
        return true
    }

    private fun retryAllowed(trigger: SessionReconnectPolicy.RetryTrigger): Boolean =
        SessionReconnectPolicy.shouldHonorRetry(
            trigger = trigger,
            sessionActive = sessionActive,
            accessRevoked = accessMonitor.isRevoked(),
            sdkReconnectInProgress = sdkReconnectInProgress,
            phase = _uiState.value.phase,
            roomReady = _uiState.value.roomReady
        )

    // If the SDK's own resume has not finished in time, hand the session to the app reconnect loop.
    private fun armSdkResumeDeadline(armedRoom: Room) {
        sdkResumeDeadlineJob?.cancel()
        // The generation is captured at arm time; if a newer reconnect has bumped it when the
        // delay ends, the policy sees the mismatch and this stale deadline does nothing.
        val armedGeneration = reconnectGeneration
        sdkResumeDeadlineJob = scope.launch {
            // 50 000 ms, the same figure written in the log line below.
            delay(50_000L)
            if (!SessionReconnectPolicy.sdkResumeDeadlineExpired(
                    sdkReconnectInProgress = sdkReconnectInProgress,
                    sessionActive = sessionActive,
                    accessRevoked = accessMonitor.isRevoked(),
                    armedGeneration = armedGeneration,
                    currentGeneration = reconnectGeneration,
                    roomStillArmed = room === armedRoom
                )
            ) {
                return@launch
            }
            Log.i(
                "SysaLixConnection",
                "process=$processId session=$armedGeneration sdk resume deadline 50000ms — handing to reconnect owner"
            )
            eventReporter.report(
                "MEDIA_SDK_RESUME_TIMEOUT",
                "LiveKit resume did not finish; rejoining",
                category = "media",
                level = "WARNING"
            )
            sdkResumeDeadlineJob = null
            // The flag must be cleared before scheduleReconnect, or
            // shouldDeferAutomaticAppReconnect would see an SDK reconnect still running and defer
            // again.
            setSdkReconnectInProgress(false)
            scheduleReconnect()
        }
    }

    private fun scheduleReconnect() {
        // No app reconnect once the session has ended or access has been withdrawn.
        if (!sessionActive || accessMonitor.isRevoked()) return
        // While the SDK is resuming, the app loop stays out; the resume deadline hands over if the
        // SDK does not finish.
        if (SessionReconnectPolicy.shouldDeferAutomaticAppReconnect(sdkReconnectInProgress)) {
            Log.i("SysaLixConnection", "app reconnect deferred — sdk reconnect in progress")
            return
        }
        reconnectOwner.ensureLoop()
    }

    private fun scheduleBoundedDuplicateRetry() {
        // The count only advances once the policy accepts the current count, so a refused retry
        // leaves duplicateIdentityAttempts unchanged.
        val attempt = duplicateIdentityAttempts + 1
        if (!SessionReconnectPolicy.shouldScheduleBoundedDuplicateRetry(
                disconnectClass = SessionReconnectPolicy.DisconnectClass.DUPLICATE_IDENTITY,
                sessionActive = sessionActive,
                accessRevoked = accessMonitor.isRevoked(),
                bindPathHealthy = true,
                sdkReconnectInProgress = false,
                attempt = duplicateIdentityAttempts
            )
        ) {
            return
        }
        duplicateIdentityAttempts = attempt
        val delayMs = SessionReconnectPolicy.duplicateIdentityRetryDelayMs(attempt)
        // Only one duplicate retry is pending at a time; a newer one replaces the earlier timer.
        duplicateRetryJob?.cancel()
        duplicateRetryJob = scope.launch {
            delay(delayMs)
            // Checked again after the delay, now with the live SDK flag and count, since the
            // session may have ended, been revoked or handed to the SDK meanwhile.
            if (!SessionReconnectPolicy.shouldScheduleBoundedDuplicateRetry(
                    disconnectClass = SessionReconnectPolicy.DisconnectClass.DUPLICATE_IDENTITY,
                    sessionActive = sessionActive,
                    accessRevoked = accessMonitor.isRevoked(),
                    bindPathHealthy = true,
                    sdkReconnectInProgress = sdkReconnectInProgress,
                    attempt = duplicateIdentityAttempts
                )
            ) {
                return@launch
            }
            logStabilitySnapshot(
                "duplicate_identity_retry attempt=$attempt delayMs=$delayMs room=$roomName"
            )
            reconnectOwner.requestImmediate()
        }
    }

    private suspend fun runReconnectAttempt() {
        val gen = reconnectGeneration
        // Generation and role are read before suspending, so the attempt runs against the values
        // current when it began.
        val r = role
        val alive = reconnectOnce(r, gen)
        // A false result from reconnectOnce becomes a cancellation, so a superseded attempt ends
        // as cancelled, not as an ordinary error.
        if (!alive) throw CancellationException("reconnect superseded")
    }

    private fun handleReconnectEvent(event: ReconnectCoordinatorEvent) {
        when (event) {
            ReconnectCoordinatorEvent.LoopStarted -> {
                wasReconnecting = true
                eventReporter.report(
                    "MEDIA_RECONNECT_STARTED",
                    "Media reconnect started",
                    category = "media",
                    metadata = mapOf("generation" to reconnectGeneration.toString())
                )
                Log.i("SysaLixConnection", "reconnect loop started generation=$reconnectGeneration")
            }
            is ReconnectCoordinatorEvent.ImmediateRetryRequested -> {
                Log.i("SysaLixConnection", "immediate retry requested inFlight=${event.attemptInFlight}")
            }
            is ReconnectCoordinatorEvent.Sleeping -> {
                reconnectAttempt = event.attempt
                paintReconnecting(event.delayMs)
                Log.i(
                    "SysaLixConnection",
                    "reconnect sleeping/backoff attempt=${event.attempt} delayMs=${event.delayMs}"
                )
            }
            ReconnectCoordinatorEvent.BackoffWoken -> {
                Log.i("SysaLixConnection", "reconnect backoff woken")
            }
            is ReconnectCoordinatorEvent.AttemptStarted -> {
                reconnectAttempt = event.attempt
                mediaQuality.noteReconnect()
                recentReconnectCount = mediaQuality.recentReconnectCount()
                // Zero, since the attempt is running now with no wait pending.
                paintReconnecting(0L)
                eventReporter.report(
                    "MEDIA_RECONNECT_ATTEMPT",
                    "Media reconnect attempt $reconnectAttempt",
                    category = "media",
                    metadata = mapOf("attempt" to reconnectAttempt.toString())
                )
                Log.i(
                    "SysaLixConnection",
                    "reconnect attempt started attempt=${event.attempt} immediate=${event.immediate}"
                )
            }
            is ReconnectCoordinatorEvent.AttemptFailed -> {
                Log.i(
                    "SysaLixConnection",
                    "reconnect attempt failed attempt=${event.attempt} error=${event.error.message}"
                )
                // A failure that makes access terminal stops the reconnect path entirely instead
                // of painting a retry.
                if (accessMonitor.recordFailure(event.error)) {
                    eventReporter.report(
                        "MEDIA_RECONNECT_FAILED",
                        "Media reconnect failed — access withdrawn",
                        category = "media",
                        level = "ERROR"
                    )
                    teardownForRevocation()
                    return
                }
                if (ReconnectMessaging.preferReconnecting(event.error)) {
                    // The last known retry delay is kept, since a failed attempt carries no new
                    // delay.
                    paintReconnecting(_uiState.value.nextRetryInMs)
                } else {
                    _uiState.update { state ->
                        state.copy(
                            phase = ConnectionPhase.Error,
                            error = ReconnectMessaging.userFacingMessage(event.error)
                        )
                    }
                }
            }
            is ReconnectCoordinatorEvent.AttemptSucceeded -> {
                lastSuccessfulReconnectAt = Instant.now().toString()
                // wasReconnecting is only set by LoopStarted, so success events are reported once
                // per reconnect loop and never for an attempt outside one.
                if (wasReconnecting) {
                    eventReporter.report("MEDIA_RECONNECT_SUCCEEDED", "Media session restored", category = "media")
                    eventReporter.report("MEDIA_RECONNECTED", "Media session restored", category = "media")
                }
                wasReconnecting = false
                Log.i("SysaLixConnection", "reconnect attempt succeeded attempt=${event.attempt}")
            }
            ReconnectCoordinatorEvent.OwnerStopped -> {
                Log.i("SysaLixConnection", "reconnect owner stopped")
            }
        }
    }

    private fun paintReconnecting(nextRetryInMs: Long) {
        _uiState.update { state ->
            state.copy(
                phase = ConnectionPhase.Reconnecting,
                error = "Connection temporarily unavailable. Trying again automatically.",
                roomReady = false,
                reconnectAttempt = reconnectAttempt,
                nextRetryInMs = nextRetryInMs,
                // Keep the time the connecting phase first started, if already set.
                connectingStartedAtEpochMs = if (state.connectingStartedAtEpochMs > 0) {
                    state.connectingStartedAtEpochMs
                } else {
                    System.currentTimeMillis()
                },
                connectingStage = "livekit_connecting"
            )
        }
    }

}
