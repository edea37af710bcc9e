package com.sysalix.app.media.audio

/**
 * Fixed rules for how local camera and mic events affect guest playback on the host.
 */
object HostLocalMediaAudioPolicy {
    /** Local camera events do not force-resink guest renderers. */
    fun localCameraEventForceResinksGuestRenderers(): Boolean = false

    /** Local camera events re-apply the remote audio policy. */
    fun localCameraEventReappliesRemoteAudioPolicy(): Boolean = true

    /** Local camera events do not run empty-track repair on guest video renderers. */
    fun localCameraEventRunsVideoEmptyTrackRepair(): Boolean = false

    /** The emergency mic override re-applies the remote audio policy. */
    fun emergencyMicOverrideReappliesRemoteAudioPolicy(): Boolean = true
}
