package com.sysalix.app.ui.components

/**
 * Copy for camera-off surfaces.
 */
object CameraOffCopy {
    const val DEFAULT = "Camera Off"

    /** "<name>'s camera is off"; uses [blankFallback] when the name is blank. */
    fun remoteCameraOff(
        displayName: String,
        blankFallback: String = "Camera",
    ): String {
        // The name is trimmed first, so a whitespace-only name uses the fallback. For example, "
        // " gives "Camera's camera is off".
        val name = displayName.trim().ifBlank { blankFallback }
        return "$name's camera is off"
    }

    fun guestCameraOff(displayName: String): String = remoteCameraOff(displayName, blankFallback = "Guest")

    fun hostCameraOff(displayName: String): String = remoteCameraOff(displayName, blankFallback = "Host")

    /** "<name> can still see you"; falls back to "They" when the name is blank. */
    fun canStillSeeYou(remoteDisplayName: String): String {
        val name = remoteDisplayName.trim().ifBlank { "They" }
        return "$name can still see you"
    }

    /**
     * Returns null unless the local camera is publishing, since the remote side can only see us
     * then.
     */
    fun remoteReassurance(
        remoteDisplayName: String,
        localCameraPublishing: Boolean,
    ): String? =
        if (localCameraPublishing) canStillSeeYou(remoteDisplayName) else null

    const val HOST_VIDEO_OFF_HERE = "Host video off on this tablet"

    const val HOST_CAMERA_OFF = "Host's camera is off"

    /** True when the local camera is on and not paused. */
    fun localCameraPublishing(paused: Boolean, cameraEffectivelyOn: Boolean): Boolean =
        !paused && cameraEffectivelyOn
}
