package com.sysalix.app.media.sleep

/** When a Sleep Mode change must be carried into local media (pure). */
object SleepWakeMediaPolicy {

    /**
     * Only a real transition reapplies media; the first observed state (previous null) does not,
     * since the session start already applied it.
     */
    fun shouldReapplyLocalMedia(previousSleeping: Boolean?, currentSleeping: Boolean): Boolean =
        previousSleeping != null && previousSleeping != currentSleeping

    /** The cached media state is applied first whenever one exists, ahead of the network fetch. */
    fun shouldApplyCachedMediaState(hasCachedState: Boolean): Boolean = hasCachedState
}
