/*
 * Turns the guest's receive selection and its current pause, camera and emergency flags into one
 * Effect: whether to subscribe to host video, whether to subscribe to host audio, and whether the
 * speaker is muted, with the host publish state carried through. Incoming-audio permission is
 * worked out once and feeds both the audio subscription and the mute. The RoomEnd helpers set the
 * selection after a room ends. A replaced room also clears the mute latch to null, so the next
 * shouldApplySpeakerMute call returns true.
 */
package com.sysalix.app.feature.guest

import com.sysalix.app.media.audio.AudioOffPolicy
import com.sysalix.app.media.audio.SysaLixMediaPolicy
import com.sysalix.app.media.audio.LocalIncomingAudioIntent

/**
 * Pure guest-side host receive policy.
 */
object GuestHostReceiveControl {
    /**
     * The receive selection. `true` means live host media is wanted here; `false` means it is not.
     */
    data class Selection(
        val videoIncoming: Boolean,
        val audioIncoming: Boolean,
    )

    /**
     * Whether the speaker mute must be (re)applied: true unless the latched state already equals the
     * desired one. An unknown latch always applies.
     */
    fun shouldApplySpeakerMute(latched: Boolean?, desired: Boolean): Boolean = latched != desired

    /**
     * Only REPLACED keeps the previous receive choice; SESSION_STOPPED turns both audio and video
     * receive back on.
     */
    enum class RoomEnd {
        REPLACED,
        SESSION_STOPPED,
    }

    /**
     * A room replacement keeps the receive choice; any other room end restores the default (on).
     */
    fun audioIncomingAfter(previous: Boolean, end: RoomEnd): Boolean =
        if (end != RoomEnd.REPLACED) true else previous

    /**
     * Example: previous false with SESSION_STOPPED gives true, while with REPLACED it stays false.
     */
    fun videoIncomingAfter(previous: Boolean, end: RoomEnd): Boolean =
        if (end != RoomEnd.REPLACED) true else previous

    /**
     * A null latch makes shouldApplySpeakerMute return true for either desired value.
     */
    fun speakerMuteLatchAfterRoomReplacement(): Boolean? = null

    fun effect(
        selection: Selection,
        hostPublish: HostPublish,
        ownAudioOn: Boolean = true,
        ownPaused: Boolean = false,
        hostPaused: Boolean = false,
        hostCameraEnabled: Boolean = true,
        emergencyAudio: Boolean = false,
    ): Effect {
        // Both subscribeHostAudio and speakerMuted read this one value, so they stay tied to the
        // same inputs.
        val allowIncomingAudio = LocalIncomingAudioIntent.allowed(
            roleIsGuest = true,
            audioOn = ownAudioOn,
            devicePaused = ownPaused,
            hostAudioIncomingEnabled = selection.audioIncoming,
            hostNetworkPaused = hostPaused,
            hostEmergencyAudioOverride = emergencyAudio,
        )
        // The same fixed string is given as participant and host identity, with a distinct local
        // identity. hostVideoDisabled is fixed at false, and remote video is refused while the
        // guest itself is paused.
        return Effect(
            subscribeHostVideo = SysaLixMediaPolicy.guestShouldSubscribeHostVideo(
                participantIdentity = "device:host",
                hostIdentity = "device:host",
                localIdentity = "device:guest",
                hostVideoDisabled = false,
                hostVideoIncomingEnabled = selection.videoIncoming,
                remoteVideoAllowed = !ownPaused,
                hostNetworkPaused = hostPaused,
                hostCameraEnabled = hostCameraEnabled,
            ),
            subscribeHostAudio = SysaLixMediaPolicy.guestShouldSubscribeHostAudio(
                participantIdentity = "device:host",
                hostIdentity = "device:host",
                localIdentity = "device:guest",
                isGrid = true,
                focusedMemberId = null,
                selfMemberId = null,
                incomingAudioAllowed = allowIncomingAudio,
                hostNetworkPaused = hostPaused,
                hostEmergencyAudioOverride = emergencyAudio,
            ),
            speakerMuted = AudioOffPolicy.guestSpeakerMuted(allowIncomingAudio),
            hostPublish = hostPublish,
        )
    }

    data class HostPublish(
        val camera: Boolean,
        val microphone: Boolean,
    )

    data class Effect(
        val subscribeHostVideo: Boolean,
        val subscribeHostAudio: Boolean,
        val speakerMuted: Boolean,
        val hostPublish: HostPublish,
    )
}
