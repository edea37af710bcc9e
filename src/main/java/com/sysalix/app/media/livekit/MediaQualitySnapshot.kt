/*
 * Holds one reading of connection quality and video-stream metrics.
 */
package com.sysalix.app.media.livekit

/**
 * Every field defaults to null, so unreported metrics stay null rather than zero.
 */
data class MediaQualitySnapshot(
    val connectionQuality: String? = null,
    val rttMs: Int? = null,
    val packetLossPercent: Double? = null,
    val jitterMs: Int? = null,
    val inboundVideoWidth: Int? = null,
    val inboundVideoHeight: Int? = null,
    val inboundVideoFps: Int? = null,
    val inboundBitrateKbps: Int? = null,
    val outboundBitrateKbps: Int? = null,
    val subscriptionQuality: String? = null,
)
