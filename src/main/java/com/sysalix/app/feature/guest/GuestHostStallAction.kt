package com.sysalix.app.feature.guest

/**
 * The argument is ignored; stalled and flowing frames give the same answer.
 */
object GuestHostStallAction {
    /**
     * A poll-detected video stall never bumps the render generation, so it never rebuilds the
     * whole grid.
     */
    fun shouldBumpRenderGeneration(stalledFrameFlow: Boolean): Boolean = false
}
