package com.sysalix.app.media.livekit

/** Pure decisions for host live-room join bootstrap and teardown. */
object HostSessionBootstrapPolicy {
    fun packageReplaceRequiresDeviceReboot(): Boolean = false

    /**
     * Skips only when all five conditions hold; any false one forces a fresh start.
     */
    fun shouldSkipFreshStart(
        sessionActive: Boolean,
        roleMatches: Boolean,
        roomPresent: Boolean,
        phaseConnected: Boolean,
        roomReady: Boolean,
    ): Boolean = sessionActive && roleMatches && roomPresent && phaseConnected && roomReady

    /**
     * Any mismatch aborts, whether the join's generation is older or newer.
     */
    fun staleJoinMustAbort(joinGeneration: Long, currentGeneration: Long): Boolean =
        joinGeneration != currentGeneration

    /**
     * The second check compares the current generation with itself and is always false. So this
     * returns true exactly when the two generations differ.
     */
    fun successfulJoinMayRearmWatchdogs(
        staleJoinGeneration: Long,
        currentGeneration: Long,
    ): Boolean = staleJoinMustAbort(staleJoinGeneration, currentGeneration) &&
        !staleJoinMustAbort(currentGeneration, currentGeneration)

    /** UI reset is allowed only while the session is still stopped, no room is present and the generation is current. */
    fun staleTeardownMayResetUi(
        sessionStillStopped: Boolean,
        currentRoomPresent: Boolean,
        teardownGeneration: Long,
        currentGeneration: Long,
    ): Boolean = sessionStillStopped && !currentRoomPresent && teardownGeneration == currentGeneration

    fun shouldReapplyAfterDirectoryChange(
        roleIsHost: Boolean,
        directoryChanged: Boolean,
    ): Boolean = roleIsHost && directoryChanged
}
