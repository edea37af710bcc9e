package com.sysalix.app.feature.host

/**
 * Single presentation policy for host guest tiles: roster + participant + video publication.
 */
object HostGuestPresencePolicy {

    /**
     * Declared in the same order tileSurface checks them, so the first state that applies wins.
     */
    enum class TileSurface {
        SLEEP,
        PAUSED,
        OFFLINE,
        CAMERA_OFF,
        CONNECTING,
        LIVE,
    }

    /** Control-plane presence as reported by the host guest list. */
    fun rosterOnline(isOnlineFromHostGuests: Boolean): Boolean = isOnlineFromHostGuests

    /** LiveKit participant or remote video/screen track exists. */
    fun mediaPresent(participantPresent: Boolean, trackAttached: Boolean): Boolean =
        participantPresent || trackAttached

    /** Conservative grid policy: roster OR LiveKit media present → keep visible. */
    fun userFacingOnline(
        rosterOnline: Boolean,
        participantPresent: Boolean,
        trackAttached: Boolean,
    ): Boolean = rosterOnline || mediaPresent(participantPresent, trackAttached)

    /** Show OFFLINE placeholder only when both roster and media agree offline. */
    fun showOffline(
        rosterOnline: Boolean,
        participantPresent: Boolean,
        trackAttached: Boolean,
        sleeping: Boolean = false,
        paused: Boolean = false,
    ): Boolean {
        // Sleep and pause have their own surfaces and outrank OFFLINE, so they never show the
        // offline placeholder.
        if (sleeping || paused) return false
        return !userFacingOnline(rosterOnline, participantPresent, trackAttached)
    }

    /**
     * Tile fill layer, in priority order: sleep, paused, offline, camera off, connecting
     * (no track or no bound renderer), live.
     */
    fun tileSurface(
        sleeping: Boolean,
        paused: Boolean,
        rosterOnline: Boolean,
        cameraEnabled: Boolean,
        participantPresent: Boolean,
        trackAttached: Boolean,
        rendererBound: Boolean = true,
    ): TileSurface {
        if (sleeping) return TileSurface.SLEEP
        if (paused) return TileSurface.PAUSED
        // Sleep and pause already returned above, so the defaults are enough here. OFFLINE needs
        // an offline roster, no participant and no attached track.
        if (showOffline(rosterOnline, participantPresent, trackAttached)) return TileSurface.OFFLINE
        // A disabled camera outranks CONNECTING, so a guest with the camera off never appears to
        // be connecting.
        if (!cameraEnabled) return TileSurface.CAMERA_OFF
        // LIVE needs both an attached track and a bound renderer. Missing either one shows
        // CONNECTING.
        if (!trackAttached) return TileSurface.CONNECTING
        if (!rendererBound) return TileSurface.CONNECTING
        return TileSurface.LIVE
    }

    /**
     * Invariant violation: OFFLINE placeholder while a video/screen track is still attached.
     */
    fun impossibleOfflineWithLiveTrack(
        showOffline: Boolean,
        trackAttached: Boolean,
    ): Boolean = showOffline && trackAttached

    /** Structured facts line for logging. */
    fun logLine(
        identity: String,
        rosterOnline: Boolean,
        participantPresent: Boolean,
        publicationPresent: Boolean,
        trackAttached: Boolean,
        paused: Boolean,
        cameraEnabled: Boolean,
        sleeping: Boolean,
        lastSeenAgeSeconds: Int? = null,
        surface: TileSurface,
    ): String {
        // A missing age logs as "-" so every line keeps the same key=value shape.
        val lastSeen = lastSeenAgeSeconds?.toString() ?: "-"
        // The surface name is lowercased, e.g. CAMERA_OFF logs as final=camera_off.
        return "guest=$identity roster_online=$rosterOnline participant=$participantPresent " +
            "publication=$publicationPresent track=$trackAttached last_seen_age_s=$lastSeen " +
            "paused=$paused camera_enabled=$cameraEnabled sleep=$sleeping " +
            "final=${surface.name.lowercase()}"
    }
}
