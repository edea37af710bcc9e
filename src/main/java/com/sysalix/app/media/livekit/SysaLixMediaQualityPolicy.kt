/*
 * Fixed media settings and pure rules for subscribe quality, health labels and stats warnings; the
 * grid checks call preferredSubscribeQuality with sample guest counts so the thresholds can be
 * verified.
 */
package com.sysalix.app.media.livekit

object SysaLixMediaQualityPolicy {
    const val SIMULCAST = true
    const val DYNACAST = true
    const val ADAPTIVE_STREAM_HOST = false
    const val ADAPTIVE_STREAM_GUEST = true
    const val CAPTURE_WIDTH = 1280
    const val CAPTURE_HEIGHT = 720
    const val CAPTURE_FPS = 30
    const val PUBLISH_MAX_BITRATE = 1_500_000
    const val PUBLISH_MAX_FPS = 30
    const val AUDIO_PRIORITY_OVER_VIDEO = true

    /**
     * A host grid with 3 to 6 guests gets MEDIUM, one with 7 or more gets LOW, and one with fewer
     * than 3 stays HIGH.
     */
    const val MEDIUM_GRID_MIN_GUESTS = 3
    const val LOW_GRID_MIN_GUESTS = 7

    const val RTT_WARN_MS = 250
    const val PACKET_LOSS_WARN_PERCENT = 5.0
    const val LOW_VIDEO_HEIGHT_WARN = 180

    const val BROWSER_MAX_BITRATE = 1_500_000
    const val BROWSER_MAX_FPS = 30

    fun preferredSubscribeQuality(
        viewerIsHost: Boolean,
        gridMode: Boolean,
        publicationIsFocusedGuest: Boolean,
        hostGuestCount: Int = 0,
        guestSleeping: Boolean = false,
        guestEmergencyHostVideoHigh: Boolean = false,
        trackAttached: Boolean = true,
    ): SubscribeQuality {
        // Guest viewers are settled first, and emergency high beats sleeping, so a sleeping guest
        // with the emergency flag still gets HIGH.
        if (!viewerIsHost && guestEmergencyHostVideoHigh) return SubscribeQuality.HIGH
        if (!viewerIsHost && guestSleeping) return SubscribeQuality.LOW
        if (!viewerIsHost) return SubscribeQuality.HIGH
        // From here on the viewer is the host; an unattached track is requested at HIGH before
        // grid size is considered.
        if (viewerIsHost && !trackAttached) return SubscribeQuality.HIGH
        if (!gridMode) return SubscribeQuality.HIGH
        if (publicationIsFocusedGuest) return SubscribeQuality.HIGH
        // For example, a host in grid mode with an unfocused tile and 5 guests: 5 < 7 but 5 >= 3,
        // so MEDIUM.
        return when {
            hostGuestCount >= LOW_GRID_MIN_GUESTS -> SubscribeQuality.LOW
            hostGuestCount >= MEDIUM_GRID_MIN_GUESTS -> SubscribeQuality.MEDIUM
            else -> SubscribeQuality.HIGH
        }
    }

    /**
     * Both calls must return HIGH, so this stays true only while both grid thresholds are above 2.
     */
    fun smallGridUsesHighQuality(): Boolean =
        preferredSubscribeQuality(viewerIsHost = true, gridMode = true, publicationIsFocusedGuest = false, hostGuestCount = 1) == SubscribeQuality.HIGH &&
            preferredSubscribeQuality(viewerIsHost = true, gridMode = true, publicationIsFocusedGuest = false, hostGuestCount = 2) == SubscribeQuality.HIGH

    fun midGridUsesMediumQuality(): Boolean =
        preferredSubscribeQuality(viewerIsHost = true, gridMode = true, publicationIsFocusedGuest = false, hostGuestCount = MEDIUM_GRID_MIN_GUESTS) == SubscribeQuality.MEDIUM &&
            preferredSubscribeQuality(viewerIsHost = true, gridMode = true, publicationIsFocusedGuest = false, hostGuestCount = 6) == SubscribeQuality.MEDIUM

    /**
     * Checks the LOW threshold itself and a count above it.
     */
    fun denseGridUsesLowQuality(): Boolean =
        preferredSubscribeQuality(viewerIsHost = true, gridMode = true, publicationIsFocusedGuest = false, hostGuestCount = LOW_GRID_MIN_GUESTS) == SubscribeQuality.LOW &&
            preferredSubscribeQuality(viewerIsHost = true, gridMode = true, publicationIsFocusedGuest = false, hostGuestCount = 9) == SubscribeQuality.LOW

    fun guestFullscreenRequestsHighQuality(): Boolean =
        preferredSubscribeQuality(viewerIsHost = false, gridMode = false, publicationIsFocusedGuest = false) == SubscribeQuality.HIGH

    fun mediaHealthLabel(
        mediaConnected: Boolean?,
        connectionPhase: String?,
        connectionQuality: String?,
    ): MediaHealthLabel {
        // Phase and quality are upper-cased so case does not matter; a null phase matches no phase
        // name.
        val phase = connectionPhase?.uppercase().orEmpty()
        // Connecting phases win over mediaConnected, so mediaConnected false during RECONNECTING
        // still yields Reconnecting.
        if (phase == "RECONNECTING" || phase == "CONNECTING") {
            return MediaHealthLabel.Reconnecting
        }
        if (mediaConnected == false || phase == "DISCONNECTED" || phase == "ERROR") {
            return MediaHealthLabel.Disconnected
        }
        // An unrecognised or null quality falls back to Good when mediaConnected is true, and to
        // Unknown otherwise, including when it is null.
        return when (connectionQuality?.uppercase()) {
            "EXCELLENT" -> MediaHealthLabel.Excellent
            "GOOD" -> MediaHealthLabel.Good
            "POOR", "LOST" -> MediaHealthLabel.Poor
            else -> if (mediaConnected == true) MediaHealthLabel.Good else MediaHealthLabel.Unknown
        }
    }

    /**
     * Both stats warnings trigger at the threshold itself, e.g. 5.0 % loss or 250 ms RTT.
     */
    fun shouldWarnHighPacketLoss(packetLossPercent: Double?): Boolean =
        packetLossPercent != null && packetLossPercent >= PACKET_LOSS_WARN_PERCENT

    fun shouldWarnHighLatency(rttMs: Int?): Boolean =
        rttMs != null && rttMs >= RTT_WARN_MS

    fun shouldWarnVeryLowVideo(
        mediaConnected: Boolean?,
        cameraPrivacyOff: Boolean?,
        paused: Boolean?,
        inboundHeight: Int?,
    ): Boolean {
        // No warning unless media is connected and the video is neither privacy-off nor paused.
        if (mediaConnected != true) return false
        if (cameraPrivacyOff == true || paused == true) return false
        // A height of 0 or null does not warn; 180 warns, 181 does not.
        return inboundHeight != null && inboundHeight in 1..LOW_VIDEO_HEIGHT_WARN
    }

    fun adaptiveStreamForRole(isHost: Boolean): Boolean = if (isHost) ADAPTIVE_STREAM_HOST else ADAPTIVE_STREAM_GUEST

    fun privacyIsMediaFailure(cameraOff: Boolean, audioOff: Boolean, paused: Boolean): Boolean = false

    enum class SubscribeQuality {
        LOW,
        MEDIUM,
        HIGH,
    }

    enum class MediaHealthLabel {
        Excellent,
        Good,
        Poor,
        Reconnecting,
        Disconnected,
        Unknown,
    }
}
