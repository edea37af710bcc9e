package com.sysalix.app.feature.host

/**
 * Pure policy for "does this host tile need a video repair".
 *
 * All inputs are plain observables supplied by the caller; no RTC SDK or media codec calls here.
 */
object HostVideoRepairPolicy {
    enum class Reason {
        NOT_WANTED,
        NO_USABLE_TRACK,
        RENDERER_UNBOUND,
        STALLED_FRAME_FLOW,
        NO_FIRST_FRAME,
        LIVE,
    }

    data class Verdict(
        val needsRepair: Boolean,
        val reason: Reason,
    )

    /**
     * Checks run in priority order and the first match wins, so a tile that has no track and a
     * stale binding reports NO_USABLE_TRACK.
     */
    fun classify(
        cameraEnabled: Boolean,
        paused: Boolean,
        sleeping: Boolean,
        hostWantsVideo: Boolean,
        hasUsableTrack: Boolean,
        rendererBindingStale: Boolean,
        stalledFrameFlow: Boolean = false,
        awaitingFirstFramePastWindow: Boolean = false,
    ): Verdict {
        /**
         * When video is not expected, no other input is looked at.
         */
        if (!HostConnectingVideoWatchdog.shouldHaveRenderableVideo(
                cameraEnabled,
                paused,
                sleeping,
                hostWantsVideo,
            )
        ) {
            return Verdict(needsRepair = false, reason = Reason.NOT_WANTED)
        }
        if (!hasUsableTrack) {
            return Verdict(needsRepair = true, reason = Reason.NO_USABLE_TRACK)
        }
        if (rendererBindingStale) {
            return Verdict(needsRepair = true, reason = Reason.RENDERER_UNBOUND)
        }
        if (stalledFrameFlow) {
            return Verdict(needsRepair = true, reason = Reason.STALLED_FRAME_FLOW)
        }
        // A missing first frame past the window is reported, but does not trigger a repair.
        if (awaitingFirstFramePastWindow) {
            return Verdict(needsRepair = false, reason = Reason.NO_FIRST_FRAME)
        }
        return Verdict(needsRepair = false, reason = Reason.LIVE)
    }

    /**
     * Only these two reasons map to a resubscribe. RENDERER_UNBOUND maps to a force-resink
     * instead, and the remaining reasons map to neither.
     */
    fun repairUsesResubscribe(reason: Reason): Boolean =
        reason == Reason.NO_USABLE_TRACK || reason == Reason.STALLED_FRAME_FLOW

    fun repairUsesForceResink(reason: Reason): Boolean = reason == Reason.RENDERER_UNBOUND
}
