package com.sysalix.app.media.livekit

import io.livekit.android.room.participant.ConnectionQuality
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Accumulator for live media-quality state.
 *
 * Every mutator overwrites only the fields it is given (nullable params where
 * a given LiveKit surface may have no value), so a subsystem that cannot
 * supply a field never destroys a value a different subsystem already
 * reported. Transition queries work on the latest snapshot plus
 * previously reported or caller-held state.
 */
class MediaQualityTracker {
    private val reconnectTimestampsMs = ConcurrentLinkedQueue<Long>()

    @Volatile
    var latest: MediaQualitySnapshot = MediaQualitySnapshot()
        private set

    fun onLocalConnectionQuality(quality: ConnectionQuality) {
        latest = latest.copy(connectionQuality = quality.name)
    }

    fun onInboundVideoDimensions(width: Int?, height: Int?) {
        if (width == null && height == null) return
        latest = latest.copy(
            inboundVideoWidth = width ?: latest.inboundVideoWidth,
            inboundVideoHeight = height ?: latest.inboundVideoHeight,
        )
    }

    fun onSubscriptionQuality(quality: String?) {
        latest = latest.copy(subscriptionQuality = quality ?: latest.subscriptionQuality)
    }

    fun onNetworkStats(
        rttMs: Int? = null,
        packetLossPercent: Double? = null,
        jitterMs: Int? = null,
        inboundBitrateKbps: Int? = null,
        outboundBitrateKbps: Int? = null,
        inboundFps: Int? = null,
    ) {
        latest = latest.copy(
            rttMs = rttMs ?: latest.rttMs,
            packetLossPercent = packetLossPercent ?: latest.packetLossPercent,
            jitterMs = jitterMs ?: latest.jitterMs,
            inboundVideoFps = inboundFps ?: latest.inboundVideoFps,
            inboundBitrateKbps = inboundBitrateKbps ?: latest.inboundBitrateKbps,
            outboundBitrateKbps = outboundBitrateKbps ?: latest.outboundBitrateKbps,
        )
    }

    /** Record that a reconnection happened at [nowMs]. */
    fun noteReconnect(nowMs: Long = System.currentTimeMillis()) {
        reconnectTimestampsMs.add(nowMs)
        pruneReconnects(nowMs)
    }

    /** Reconnections within the trailing [windowMs] window ending at [nowMs]. */
    fun recentReconnectCount(
        nowMs: Long = System.currentTimeMillis(),
        windowMs: Long = 3_600_000L,
    ): Int {
        // Pruning is permanent, so a call with a shorter windowMs drops entries that a later call
        // with a longer window will no longer count.
        pruneReconnects(nowMs, windowMs)
        return reconnectTimestampsMs.size
    }

    private fun pruneReconnects(nowMs: Long, windowMs: Long = 3_600_000L) {
        while (true) {
            val oldest = reconnectTimestampsMs.peek() ?: return
            // Stops at the first timestamp still inside the window, so counts assume timestamps
            // were added in non-decreasing order. An entry exactly windowMs old is kept.
            if (nowMs - oldest > windowMs) reconnectTimestampsMs.poll() else return
        }
    }

    private var lastReportedQuality: String? = null

    /**
     * MEDIA_QUALITY_POOR / MEDIA_QUALITY_RECOVERED transition for the
     * current quality, or null when it is unchanged. The first known quality
     * only establishes a baseline and never warns.
     */
    fun qualityTransitionEvent(): String? {
        val q = latest.connectionQuality ?: return null
        val previous = lastReportedQuality
        if (previous == q) return null
        // Recorded before the baseline check, so the first known quality becomes the comparison
        // point.
        lastReportedQuality = q
        if (previous == null) return null
        // Any change into POOR or LOST warns, including POOR to LOST.
        if (q.equals("POOR", ignoreCase = true) || q.equals("LOST", ignoreCase = true)) {
            return "MEDIA_QUALITY_POOR"
        }
        // Recovery needs a direct step from POOR/LOST to GOOD/EXCELLENT. POOR to MODERATE to GOOD
        // emits nothing, because MODERATE becomes the reported baseline.
        if ((previous.equals("POOR", ignoreCase = true) || previous.equals("LOST", ignoreCase = true)) &&
            (q.equals("GOOD", ignoreCase = true) || q.equals("EXCELLENT", ignoreCase = true))
        ) {
            return "MEDIA_QUALITY_RECOVERED"
        }
        return null
    }

    /**
     * One-shot high-packet-loss transition. Returns the new "warned" flag and
     * the event to emit (HIGH_PACKET_LOSS on entering danger, null otherwise).
     */
    fun packetLossTransitionEvent(previouslyWarned: Boolean): Pair<Boolean, String?> {
        val warn = SysaLixMediaQualityPolicy.shouldWarnHighPacketLoss(latest.packetLossPercent)
        // The caller must store the returned flag and pass it back, or HIGH_PACKET_LOSS repeats on
        // every call.
        return when {
            warn && !previouslyWarned -> true to "HIGH_PACKET_LOSS"
            !warn && previouslyWarned -> false to null
            else -> previouslyWarned to null
        }
    }
}
