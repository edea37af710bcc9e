/*
 * Each rule is a chain of early-returning guards, so the order of checks decides which override
 * beats which block. The shared checks reject a blank participant identity and the local
 * participant itself, then use isHostIdentity to tell host from guest. On the host side,
 * membership in emergencyMemberIds lets a guest's tracks through a network pause, device sleep,
 * focus mode and, for audio, host mute.
 */
package com.sysalix.app.media.audio

/**
 * Pure rules for which tracks each role may publish or subscribe.
 */
object SysaLixMediaPolicy {

    /** A host network pause blocks media unless an emergency override applies. */
    fun allowedDespiteHostNetworkPause(hostNetworkPaused: Boolean, emergencyOverride: Boolean): Boolean =
        !hostNetworkPaused || emergencyOverride

    /**
     * In focus mode the guest hears the host only when nobody is focused or the guest itself is
     * focused.
     */
    fun guestShouldSubscribeHostAudio(
        participantIdentity: String?,
        hostIdentity: String?,
        localIdentity: String?,
        isGrid: Boolean,
        focusedMemberId: String?,
        selfMemberId: String?,
        incomingAudioAllowed: Boolean = true,
        hostNetworkPaused: Boolean = false,
        hostEmergencyAudioOverride: Boolean = false,
    ): Boolean {
        if (!allowedDespiteHostNetworkPause(hostNetworkPaused, hostEmergencyAudioOverride)) return false
        if (!incomingAudioAllowed) return false
        if (participantIdentity.isNullOrBlank()) return false
        // The self check is skipped when the local identity is unknown.
        if (!localIdentity.isNullOrBlank() && participantIdentity == localIdentity) return false
        if (!isHostIdentity(participantIdentity, hostIdentity)) return false
        if (isGrid) return true
        // For example, focusedMemberId "m2" and selfMemberId "m1" give false, while a null
        // focusedMemberId gives true.
        return focusedMemberId == null || focusedMemberId == selfMemberId
    }

    /** Host video is shown when the host camera is on and not disabled, or while a guest emergency is active. */
    fun guestShouldSubscribeHostVideo(
        participantIdentity: String?,
        hostIdentity: String?,
        localIdentity: String?,
        hostVideoDisabled: Boolean,
        hostVideoIncomingEnabled: Boolean = true,
        guestEmergencyActive: Boolean = false,
        remoteVideoAllowed: Boolean = true,
        hostNetworkPaused: Boolean = false,
        hostCameraEnabled: Boolean = true,
    ): Boolean {
        // guestEmergencyActive serves both as the network-pause override and as the override for a
        // host camera that is off or disabled.
        if (!allowedDespiteHostNetworkPause(hostNetworkPaused, guestEmergencyActive)) return false
        if (!remoteVideoAllowed) return false
        if (!hostVideoIncomingEnabled) return false
        if ((!hostCameraEnabled || hostVideoDisabled) && !guestEmergencyActive) return false
        if (participantIdentity.isNullOrBlank()) return false
        if (!localIdentity.isNullOrBlank() && participantIdentity == localIdentity) return false
        return isHostIdentity(participantIdentity, hostIdentity)
    }

    /** Local media publish, subject to the host network pause. */
    fun shouldPublishLocalMedia(
        otherwiseAllowed: Boolean,
        hostNetworkPaused: Boolean,
        emergencyPublishOverride: Boolean,
    ): Boolean {
        if (!otherwiseAllowed) return false
        return allowedDespiteHostNetworkPause(hostNetworkPaused, emergencyPublishOverride)
    }

    /**
     * Host side: a publishing guest is heard unless a pause, sleep, focus or mute rule blocks it,
     * and each of those rules except the empty-focus rule gives way to an emergency.
     */
    fun hostShouldSubscribeGuestAudio(
        participantIdentity: String?,
        hostIdentity: String?,
        localIdentity: String?,
        guestMemberId: String?,
        hostAudioMuted: Boolean,
        emergencyMemberIds: Set<String>,
        guestIsPublishingAudio: Boolean,
        isGrid: Boolean = true,
        focusedMemberId: String? = null,
        hostNetworkPaused: Boolean = false,
        hostDeviceSleeping: Boolean = false,
    ): Boolean {
        if (participantIdentity.isNullOrBlank()) return false
        if (!localIdentity.isNullOrBlank() && participantIdentity == localIdentity) return false
        if (isHostIdentity(participantIdentity, hostIdentity)) return false
        if (!guestIsPublishingAudio) return false
        // A guest with a null member id never counts as an emergency.
        val emergency = guestMemberId != null && guestMemberId in emergencyMemberIds
        if (!allowedDespiteHostNetworkPause(hostNetworkPaused, emergency)) return false
        if (hostDeviceSleeping && !emergency) return false
        // In focus mode with nothing focused, every guest is dropped, emergencies included.
        // Otherwise only non-focused guests without an emergency are dropped, and a guest with a
        // null member id passes this check.
        if (!isGrid &&
            (focusedMemberId.isNullOrBlank() ||
                (guestMemberId != null && guestMemberId != focusedMemberId && !emergency))
        ) {
            return false
        }
        // With the host muted, only guests whose member id is in emergencyMemberIds are still
        // heard.
        if (!hostAudioMuted) return true
        val gid = guestMemberId ?: return false
        return gid in emergencyMemberIds
    }

    fun hostShouldSubscribeGuestVideo(
        participantIdentity: String?,
        hostIdentity: String?,
        localIdentity: String?,
        guestMemberId: String? = null,
        isGrid: Boolean = true,
        focusedMemberId: String? = null,
        emergencyMemberIds: Set<String> = emptySet(),
        hostNetworkPaused: Boolean = false,
        hostDeviceSleeping: Boolean = false,
    ): Boolean {
        if (participantIdentity.isNullOrBlank()) return false
        if (!localIdentity.isNullOrBlank() && participantIdentity == localIdentity) return false
        if (isHostIdentity(participantIdentity, hostIdentity)) return false
        val emergency = guestMemberId != null && guestMemberId in emergencyMemberIds
        if (!allowedDespiteHostNetworkPause(hostNetworkPaused, emergency)) return false
        if (hostDeviceSleeping && !emergency) return false
        if (isGrid) return true
        // Here a guest with a blank member id is shown once anyone is focused, and an emergency
        // guest is shown whoever is focused.
        if (focusedMemberId == null) return false
        if (guestMemberId.isNullOrBlank()) return true
        return guestMemberId == focusedMemberId || emergency
    }

    /**
     * Both ids must be non-blank, so two null identities never match.
     */
    fun isHostIdentity(participantIdentity: String?, hostIdentity: String?): Boolean {
        if (participantIdentity.isNullOrBlank() || hostIdentity.isNullOrBlank()) return false
        return participantIdentity == hostIdentity
    }
}
