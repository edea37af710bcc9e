/*
 * Checks the pure Guest policies with fixed inputs: which Host tracks to subscribe and whether the
 * speaker is muted, which receive choices survive a room end, the profile retry backoff, when the
 * Host shows in a private conversation, and which single pane the remote surface shows.
 */
package com.sysalix.app.feature.guest

import com.sysalix.app.ui.components.CameraOffStatePolicy.GuestSurface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GuestPoliciesTest {

    /**
     * A Host that publishes both camera and microphone, so each result below depends only on the
     * selection and the pause flags.
     */
    private val hostPublish = GuestHostReceiveControl.HostPublish(camera = true, microphone = true)

    @Test
    fun hostReceiveSelectionDrivesSubscriptionsAndSpeakerMute() {
        // Selection takes video then audio: (true, false) keeps video and drops audio, and dropped
        // audio also mutes the speaker.
        val audioOff = GuestHostReceiveControl.effect(GuestHostReceiveControl.Selection(true, false), hostPublish)
        assertTrue(audioOff.subscribeHostVideo)
        assertFalse(audioOff.subscribeHostAudio)
        assertTrue(audioOff.speakerMuted)
        val videoOff = GuestHostReceiveControl.effect(GuestHostReceiveControl.Selection(false, true), hostPublish)
        assertFalse(videoOff.subscribeHostVideo)
        assertTrue(videoOff.subscribeHostAudio)
        assertFalse(videoOff.speakerMuted)
        // A local pause stops both; the host's network pause is lifted for audio by an emergency only.
        val paused = GuestHostReceiveControl.effect(GuestHostReceiveControl.Selection(true, true), hostPublish, ownPaused = true)
        assertFalse(paused.subscribeHostVideo)
        assertFalse(paused.subscribeHostAudio)
        val hostPaused = GuestHostReceiveControl.Selection(true, true)
        assertFalse(GuestHostReceiveControl.effect(hostPaused, hostPublish, hostPaused = true).subscribeHostAudio)
        assertTrue(GuestHostReceiveControl.effect(hostPaused, hostPublish, hostPaused = true, emergencyAudio = true).subscribeHostAudio)
        // Only a room replacement keeps an "off" choice.
        assertFalse(GuestHostReceiveControl.audioIncomingAfter(false, GuestHostReceiveControl.RoomEnd.REPLACED))
        assertTrue(GuestHostReceiveControl.videoIncomingAfter(false, GuestHostReceiveControl.RoomEnd.SESSION_STOPPED))
    }

    @Test
    fun profileRetryBacksOffAndPrivateConversationNeedsAnotherFocusedMember() {
        // Delays by attempt: 0 gives 15 s, 2 gives 30 s, 5 gives 240 s, and from 6 on it stays at
        // the 300 s cap, as 40 shows.
        assertEquals(
            listOf(15_000L, 30_000L, 240_000L, 300_000L, 300_000L),
            listOf(0, 2, 5, 6, 40).map(GuestProfileRefreshPolicy::retryDelayMs),
        )
        // A failed fetch (null) keeps the current availability; a fetched false replaces it.
        assertTrue(GuestProfileRefreshPolicy.hostReceivePrefsAvailable(current = true, fetched = null))
        assertFalse(GuestProfileRefreshPolicy.hostReceivePrefsAvailable(current = true, fetched = false))
        // Shown only with the first flag false, two different ids and a non-blank second id; equal
        // ids, a true flag or a blank id each hide it.
        assertTrue(GuestPrivateConversationPolicy.showHostInPrivateConversation(false, "m2", "m1"))
        assertFalse(GuestPrivateConversationPolicy.showHostInPrivateConversation(false, "m1", "m1"))
        assertFalse(GuestPrivateConversationPolicy.showHostInPrivateConversation(true, "m2", "m1"))
        assertFalse(GuestPrivateConversationPolicy.showHostInPrivateConversation(false, "m2", " "))
    }

    @Test
    fun guestSurfacePicksOnePaneByPriority() {
        // The defaults describe live Host video; each case flips a few flags to see which pane
        // wins. The fourth argument is false in every case.
        fun surface(
            offline: Boolean = false, paused: Boolean = false, hostPaused: Boolean = false,
            hostCamera: Boolean = true, incoming: Boolean = true, emergency: Boolean = false,
            present: Boolean = true, track: Boolean = true,
        ) = GuestScreenPolicy.remoteSurface(offline, paused, hostPaused, false, hostCamera, incoming, emergency, present, track)
        assertEquals(GuestSurface.VIDEO, surface())
        // Priority read from these cases: offline beats host pause but local pause beats offline;
        // host pause beats host camera off; an emergency turns camera off into the video-off-here
        // pane; no member and no track waits, while a member without a track is connecting.
        assertEquals(GuestSurface.OFFLINE, surface(offline = true, hostPaused = true))
        assertEquals(GuestSurface.LOCAL_PAUSE, surface(offline = true, paused = true))
        assertEquals(GuestSurface.HOST_PAUSE, surface(hostPaused = true, hostCamera = false))
        assertEquals(GuestSurface.HOST_CAMERA_OFF, surface(hostCamera = false, incoming = false))
        assertEquals(GuestSurface.HOST_VIDEO_OFF_HERE, surface(hostCamera = false, emergency = true, incoming = false))
        assertEquals(GuestSurface.WAITING_FOR_HOST, surface(present = false, track = false))
        assertEquals(GuestSurface.CONNECTING, surface(track = false))
        assertTrue(GuestHostCameraRecovery.hostCameraOffIsNeverConnecting(false, true, false))
    }
}
