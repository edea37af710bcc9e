/*
 * Stateless checks that turn pause, emergency, mute and countdown flags into show/hide decisions
 * for media overlays. The combined camera-and-audio check is built from the two single checks, so
 * their rules stay in step.
 */
package com.sysalix.app.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.sysalix.app.feature.common.TimedMediaCountdown
import com.sysalix.app.ui.theme.HvTokens

object MediaOverlayPolicy {
    fun showAudioOffIndicator(
        paused: Boolean,
        audioOff: Boolean,
        emergencyIncoming: Boolean = false,
        audioRemainingSeconds: Int? = null,
    ): Boolean =
        when {
            // With the next branch, any paused state returns false, whether or not an emergency is
            // incoming.
            paused && !emergencyIncoming -> false
            paused -> false
            !audioOff -> false
            // Example: unpaused with audioOff true gives false if visibleRemaining returns
            // non-null for the seconds, and true if it returns null.
            TimedMediaCountdown.visibleRemaining(audioRemainingSeconds) != null -> false
            else -> true
        }

    fun showCameraOffIndicator(
        paused: Boolean,
        cameraOff: Boolean,
        cameraRemainingSeconds: Int? = null,
    ): Boolean =
        when {
            paused -> false
            !cameraOff -> false
            TimedMediaCountdown.visibleRemaining(cameraRemainingSeconds) != null -> false
            else -> true
        }

    /**
     * Returns false for every input, so none of the parameters affect the result.
     */
    fun showCameraOffPlaceholder(
        paused: Boolean,
        cameraOff: Boolean,
        emergencyIncoming: Boolean = false,
        hostPaused: Boolean = false,
    ): Boolean = false

    fun showRemoteHostCameraOff(
        localPaused: Boolean,
        hostPaused: Boolean,
        localCameraOff: Boolean = false,
        hostCameraEnabled: Boolean,
        emergencyIncoming: Boolean = false,
    ): Boolean =
        when {
            // Any pause or an incoming emergency hides it; otherwise it shows exactly when the
            // host camera is disabled.
            localPaused || hostPaused || emergencyIncoming -> false
            else -> !hostCameraEnabled
        }

    /**
     * True only if both the camera and the audio indicator would show for the same pause state.
     */
    fun showBothCameraAndAudioOff(
        paused: Boolean,
        cameraOff: Boolean,
        audioOff: Boolean,
        emergencyIncoming: Boolean = false,
        audioRemainingSeconds: Int? = null,
        cameraRemainingSeconds: Int? = null,
        hostPaused: Boolean = false,
    ): Boolean =
        showCameraOffIndicator(paused, cameraOff, cameraRemainingSeconds) &&
            showAudioOffIndicator(paused, audioOff, emergencyIncoming, audioRemainingSeconds)

    fun timedStatusTopPadding(emergencyVisible: Boolean): Dp =
        if (emergencyVisible) 72.dp else HvTokens.spaceLg

    fun canCoexistEmergencyWithCameraAndAudioOff(): Boolean = true

    fun showEmergencyIncomingBanner(emergencyIncoming: Boolean): Boolean =
        emergencyIncoming

    fun showRemoteHostPaused(localPaused: Boolean, hostPaused: Boolean): Boolean =
        when {
            // A local pause outranks the host's, so the host-paused notice stays hidden while this
            // device is paused.
            localPaused -> false
            else -> hostPaused
        }

    fun showSleepModeIndicator(sleeping: Boolean): Boolean = sleeping
}
