/*
 * Holds fixed answers for how the host's local camera toggle relates to inbound guest video. The
 * toggle never reattaches, unsubscribes or rebuilds inbound video, and whether a guest's video is
 * wanted passes through unchanged.
 */
package com.sysalix.app.feature.host

object HostCameraInboundPolicy {
    fun cameraOnRestoresInboundByReattach(): Boolean = false

    fun inboundStateMustSurviveLocalCameraToggle(): Boolean = true

    fun localCameraOffUnsubscribesGuestVideo(): Boolean = false

    fun localCameraToggleReattachesInbound(): Boolean = false

    fun localParticipantEventSchedulesInboundRebuild(): Boolean = false

    fun inboundWantedDuringLocalCameraOff(
        scheduleWouldWant: Boolean,
        localCameraOff: Boolean,
    ): Boolean {
        if (localCameraOff) {
            // Local camera-off does not change whether guest video is wanted.
            localCameraOffUnsubscribesGuestVideo()
        }
        return scheduleWouldWant
    }

    fun guestsToRecoverAfterCameraOn(
        wantedMemberIds: List<String>,
        focusedMemberId: String?,
        isGrid: Boolean,
    ): List<String> {
        // With reattach recovery switched off, this returns an empty list whatever the layout or
        // focus.
        if (!cameraOnRestoresInboundByReattach()) return emptyList()
        return when {
            isGrid -> wantedMemberIds
            focusedMemberId == null -> wantedMemberIds
            else -> wantedMemberIds.filter { it == focusedMemberId }
        }
    }

    /**
     * An empty wanted set gives false; for example, wanted {a, b} with recovered {a} also gives
     * false.
     */
    fun allWantedRecovered(
        wantedMemberIds: Set<String>,
        recoveredMemberIds: Set<String>,
    ): Boolean = wantedMemberIds.isNotEmpty() && wantedMemberIds.all { it in recoveredMemberIds }

    fun hideGuestGridForLocalCameraOff(): Boolean = false
}
