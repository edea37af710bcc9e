package com.sysalix.app.media.livekit

object SessionReconnectPolicy {
    /** Deadline for the SDK's own resume attempt. */
    const val SDK_RESUME_DEADLINE_MS: Long = 50_000L

    /** Delay unit for the bounded retry after a duplicate-identity loss. */
    const val DUPLICATE_IDENTITY_FIRST_DELAY_MS: Long = 45_000L
    const val DUPLICATE_IDENTITY_MAX_ATTEMPTS = 2

    enum class RetryTrigger { USER, OPERATOR }

    enum class DisconnectClass {
        DUPLICATE_IDENTITY,
        CLIENT_INITIATED,
        RECOVERABLE,
    }

    /**
     * A null or unknown reason counts as RECOVERABLE.
     */
    fun classify(reasonName: String?): DisconnectClass = when (reasonName) {
        "DUPLICATE_IDENTITY" -> DisconnectClass.DUPLICATE_IDENTITY
        "CLIENT_INITIATED" -> DisconnectClass.CLIENT_INITIATED
        else -> DisconnectClass.RECOVERABLE
    }

    fun shouldScheduleAppRejoin(
        disconnectClass: DisconnectClass,
        sessionActive: Boolean,
        accessRevoked: Boolean,
        eventIsCurrentRoom: Boolean,
        intentionalClose: Boolean,
    ): Boolean {
        // All gates must pass, and only RECOVERABLE losses get an app rejoin. Duplicate identity
        // goes through the bounded retry, and client-initiated losses never rejoin.
        if (!sessionActive || accessRevoked) return false
        if (!eventIsCurrentRoom || intentionalClose) return false
        if (disconnectClass != DisconnectClass.RECOVERABLE) return false
        return true
    }

    /**
     * A network/access check changed availability. This must not create a second
     * join while the LiveKit SDK is still inside its reconnect window.
     */
    fun shouldReconnectAfterNetworkRestore(
        sessionActive: Boolean,
        accessRevoked: Boolean,
        sdkReconnectInProgress: Boolean,
        phase: ConnectionPhase,
        wasReconnecting: Boolean,
        /** True while a duplicate-identity hold owns recovery. */
        duplicateIdentityHold: Boolean = false,
    ): Boolean {
        // Duplicate-identity recovery is handled by the bounded retry, not by network restore.
        if (duplicateIdentityHold) return false
        // While the SDK is still reconnecting, an app join here would be a second join.
        if (shouldDeferAutomaticAppReconnect(sdkReconnectInProgress)) return false
        if (!sessionActive || accessRevoked) return false
        // A session that was reconnecting rejoins whatever its phase is now. Otherwise only
        // Reconnecting, Disconnected and Error qualify.
        return wasReconnecting ||
            phase == ConnectionPhase.Reconnecting ||
            phase == ConnectionPhase.Disconnected ||
            phase == ConnectionPhase.Error
    }

    /**
     * A bounded app-owned join after a duplicate-identity replacement loss.
     * Reserved for `DUPLICATE_IDENTITY`.
     */
    fun shouldScheduleBoundedDuplicateRetry(
        disconnectClass: DisconnectClass,
        sessionActive: Boolean,
        accessRevoked: Boolean,
        eventIsCurrentRoom: Boolean,
        intentionalClose: Boolean,
        attemptsAlreadyUsed: Int,
    ): Boolean {
        if (disconnectClass != DisconnectClass.DUPLICATE_IDENTITY) return false
        // Passing RECOVERABLE reuses the same session, revoke, room and intentional-close gates as
        // the normal rejoin.
        if (!shouldScheduleAppRejoin(
                DisconnectClass.RECOVERABLE,
                sessionActive,
                accessRevoked,
                eventIsCurrentRoom,
                intentionalClose,
            )
        ) {
            return false
        }
        // Used counts 0 and 1 pass. At 2 the retries are spent.
        return attemptsAlreadyUsed < DUPLICATE_IDENTITY_MAX_ATTEMPTS
    }

    /**
     * When the timer fires, the retry is dropped if the SDK is reconnecting or the phase has left
     * Disconnected and Error.
     */
    fun duplicateRetryStillValid(
        sessionActive: Boolean,
        accessRevoked: Boolean,
        sdkReconnectInProgress: Boolean,
        phase: ConnectionPhase,
    ): Boolean =
        sessionActive &&
            !accessRevoked &&
            !sdkReconnectInProgress &&
            (phase == ConnectionPhase.Disconnected || phase == ConnectionPhase.Error)

    /**
     * A retry entry point may operate only on a fresh, still-applicable state.
     */
    fun shouldHonorRetry(
        trigger: RetryTrigger,
        sessionActive: Boolean,
        accessRevoked: Boolean,
        sdkReconnectInProgress: Boolean,
        phase: ConnectionPhase,
        roomReady: Boolean,
    ): Boolean {
        if (!sessionActive || accessRevoked) return false
        if (sdkReconnectInProgress) return false
        // Only a user retry on a connected, ready room is ignored. An operator retry still goes
        // through.
        if (trigger == RetryTrigger.USER && phase == ConnectionPhase.Connected && roomReady) {
            return false
        }
        return true
    }

    /**
     * Delay for the bounded app-owned duplicate-identity retry.
     * attempt index is 1-based after the loss (1st retry, 2nd retry); any other
     * index yields [Long.MAX_VALUE].
     */
    fun duplicateIdentityRetryDelayMs(nextAttempt: Int): Long {
        if (nextAttempt in 1..DUPLICATE_IDENTITY_MAX_ATTEMPTS) {
            // Attempt 1 waits 45_000 and attempt 2 waits 90_000.
            return DUPLICATE_IDENTITY_FIRST_DELAY_MS * nextAttempt
        }
        return Long.MAX_VALUE
    }

    fun roomReadyAfterSdkReconnected(sessionActive: Boolean, accessRevoked: Boolean): Boolean =
        sessionActive && !accessRevoked

    /**
     * SDK resume deadline. Stale if generation/room moved or the SDK reconnect already ended.
     */
    fun sdkResumeDeadlineExpired(
        sdkReconnectInProgress: Boolean,
        sessionActive: Boolean,
        accessRevoked: Boolean,
        armedGeneration: Long,
        currentGeneration: Long,
        armedRoomStillCurrent: Boolean,
    ): Boolean {
        // An expired deadline applies only to the same generation and room that armed it.
        if (!sdkReconnectInProgress) return false // already ended in time
        return sessionActive &&
            !accessRevoked &&
            armedGeneration == currentGeneration &&
            armedRoomStillCurrent
    }

    fun shouldDeferAutomaticAppReconnect(sdkReconnectInProgress: Boolean): Boolean =
        sdkReconnectInProgress
}
