package com.sysalix.app.media.sleep

/** Reconcile rules for scheduled sleep state against a possibly stale snapshot. */
object SleepMediaStateReconcile {

    /**
     * Whether a scheduled kiosk should be treated as sleeping: true when the local schedule says
     * it is in the window, or the payload reports in-window or sleeping.
     */
    fun scheduledWindowSleep(
        localInWindow: Boolean,
        payloadInWindow: Boolean?,
        payloadSleeping: Boolean?
    ): Boolean =
        localInWindow || payloadInWindow == true || payloadSleeping == true

    /** A discarded snapshot still requires a recompute. */
    fun mustRecomputeWhenSnapshotDiscarded(): Boolean = true
}
