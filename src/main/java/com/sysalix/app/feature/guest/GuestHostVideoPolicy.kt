/*
 * Answers two host-video questions for the guest by passing each argument unchanged to shared
 * policies: whether to subscribe to host video, through SysaLixMediaPolicy, and which guest
 * surface to show, through RemoteMediaStatusPolicy. It holds no state, so calls may come in any
 * order. GuestHostCameraRecovery.surface fills its own defaults and then reaches
 * RemoteMediaStatusPolicy through surface here.
 */
package com.sysalix.app.feature.guest

import com.sysalix.app.media.audio.SysaLixMediaPolicy
import com.sysalix.app.ui.components.CameraOffStatePolicy
import com.sysalix.app.ui.components.RemoteMediaStatusPolicy

object GuestHostVideoPolicy {
    /**
     * The defaults describe the plain case: no guest emergency, remote video allowed, host not
     * network-paused and host camera on. A caller that gives only the identities and the two video
     * flags gets that case. Any flag it passes goes through unchanged.
     */
    fun wantsHostVideo(
        participantIdentity: String,
        hostIdentity: String,
        localIdentity: String,
        hostVideoDisabled: Boolean,
        hostVideoIncomingEnabled: Boolean,
        guestEmergencyActive: Boolean = false,
        remoteVideoAllowed: Boolean = true,
        hostNetworkPaused: Boolean = false,
        hostCameraEnabled: Boolean = true,
    ): Boolean =
        SysaLixMediaPolicy.guestShouldSubscribeHostVideo(
            participantIdentity = participantIdentity,
            hostIdentity = hostIdentity,
            localIdentity = localIdentity,
            hostVideoDisabled = hostVideoDisabled,
            hostVideoIncomingEnabled = hostVideoIncomingEnabled,
            guestEmergencyActive = guestEmergencyActive,
            remoteVideoAllowed = remoteVideoAllowed,
            hostNetworkPaused = hostNetworkPaused,
            hostCameraEnabled = hostCameraEnabled,
        )

    /**
     * No defaults here, unlike GuestHostCameraRecovery.surface, so every field must be given.
     */
    fun surface(
        fullBleedOffline: Boolean,
        localPaused: Boolean,
        hostPaused: Boolean,
        localCameraOff: Boolean,
        hostCameraEnabled: Boolean,
        hostVideoIncomingEnabled: Boolean,
        emergencyIncoming: Boolean,
        hostParticipantPresent: Boolean,
        hostVideoTrackPresent: Boolean,
    ): CameraOffStatePolicy.GuestSurface =
        RemoteMediaStatusPolicy.guestSurface(
            fullBleedOffline = fullBleedOffline,
            localPaused = localPaused,
            hostPaused = hostPaused,
            localCameraOff = localCameraOff,
            hostCameraEnabled = hostCameraEnabled,
            hostVideoIncomingEnabled = hostVideoIncomingEnabled,
            emergencyIncoming = emergencyIncoming,
            hostParticipantPresent = hostParticipantPresent,
            hostVideoTrackPresent = hostVideoTrackPresent,
        )
}
