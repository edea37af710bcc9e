package com.sysalix.app.media.livekit

/**
 * Preserves actual (not desired) side-effect state when an update can
 * partially fail: success commits the desired value, failure keeps the
 * previous one.
 */
object MediaSideEffectHonesty {
    /** Latch update: success commits the desired value, failure keeps the previous. */
    fun latchAfter(previous: Boolean?, desired: Boolean, succeeded: Boolean): Boolean? =
        if (succeeded) desired else previous

    /** Non-nullable form of [latchAfter]. */
    fun accepted(previous: Boolean, desired: Boolean, succeeded: Boolean): Boolean =
        if (succeeded) desired else previous
}
