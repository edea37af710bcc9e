/*
 * Checks the host screen's pure rule objects directly with literal inputs, with no Android runtime
 * or network: grid sizing, tile status text and surfaces, layout intent reconciliation, the
 * outbound call banner, emergency push-to-talk sessions, wake detection and contradiction codes.
 * Most assertions are independent. The layout and push-to-talk tests chain results, though: each
 * returned intent or Session is fed into the next call, so the order of the steps is part of what
 * is checked.
 */
package com.sysalix.app.feature.host

import com.sysalix.app.data.api.ApiException
import com.sysalix.app.domain.model.GuestTile
import com.sysalix.app.domain.model.HostEmergencyTransmission
import com.sysalix.app.domain.model.OutboundHostCall
import com.sysalix.app.domain.model.SessionMode
import com.sysalix.app.feature.host.HostEmergencyPtt.FailureCategory
import com.sysalix.app.feature.host.HostEmergencyPtt.Phase
import com.sysalix.app.feature.host.HostGuestPresencePolicy.TileSurface
import java.io.IOException
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HostRulesTest {

    @Test
    fun gridHasNoLayoutBelowTwoGuestsAndGrowsToThreeByThree() {
        // Fewer than two Guests yield null, so a lone Guest gets no grid at all.
        assertNull(gridSpec(0))
        assertNull(gridSpec(1))
        assertEquals(HostGridSpec(2, 1), gridSpec(2))
        assertEquals(HostGridSpec(2, 2), gridSpec(4))
        // Five Guests no longer fit in 2×2, so the first dimension grows to 3 while the second
        // stays 2.
        assertEquals(HostGridSpec(3, 2), gridSpec(5))
        // Seven Guests get a layout with nine cells, which is the 3×3 shape.
        assertEquals(9, gridSpec(7)?.capacity)
        // Twelve Guests still get 3×3, so the spec stops growing at nine cells even when there are
        // more Guests than cells.
        assertEquals(HostGridSpec(3, 3), gridSpec(12))
    }

    @Test
    fun tileStatusFollowsSleepPauseOfflineCameraPrecedence() {
        // The sleeping flag wins over the first flag, even though that flag alone yields "Paused"
        // on the next line.
        assertEquals("Sleep Mode", HostGridTileStatus.secondaryLine(true, false, false, false, sleeping = true))
        assertEquals("Paused", HostGridTileStatus.secondaryLine(true, false, false, false))
        // All flags clear and no participant give "Offline".
        assertEquals("Offline", HostGridTileStatus.secondaryLine(false, false, false, false))
        // LiveKit media keeps a Guest the roster calls offline on screen.
        assertEquals(
            "Camera Off · Audio Off",
            HostGridTileStatus.secondaryLine(false, false, false, false, participantPresent = true),
        )
        // With the first flag clear and the other three set, there is nothing to report, and the
        // secondary line is null.
        assertNull(HostGridTileStatus.secondaryLine(false, true, true, true))
        // A name that is only whitespace falls back to the generic headline.
        assertEquals("Guest paused", HostGridTileStatus.pausedHeadline("  "))
        // A track that exists but has no bound renderer still counts as waiting for video.
        assertTrue(HostGridTileStatus.waitingForVideo(false, true, true, hasTrack = true, rendererBound = false))
        assertFalse(HostGridTileStatus.waitingForVideo(false, false, true, hasTrack = false))
        assertEquals(
            TileSurface.CAMERA_OFF,
            HostGuestPresencePolicy.tileSurface(false, false, true, false, true, true),
        )
        // This is the same input as above except that the fourth flag is true and rendererBound is
        // false; it moves from CAMERA_OFF to CONNECTING, matching the unbound-renderer case of
        // waitingForVideo.
        assertEquals(
            TileSurface.CONNECTING,
            HostGuestPresencePolicy.tileSurface(false, false, true, true, true, true, rendererBound = false),
        )
    }

    @Test
    fun layoutIntentWinsUntilTheServerMatchesItAndASoloGuestIsAlwaysFocused() {
        // nextIntent takes the current generation 4 and returns an intent at generation 5.
        val intent = HostLayoutContinuity.nextIntent(4, SessionMode.FOCUS, "m1")
        assertEquals(5, intent.generation)
        // The server is at the intent's generation 5 but reports GRID with no member, so the local
        // FOCUS intent is kept and stays pending.
        val kept = HostLayoutContinuity.reconcile(intent, 5, SessionMode.GRID, null, null)
        assertEquals(SessionMode.FOCUS, kept.mode)
        assertFalse(kept.clearPending)
        // Once the server reports the same mode and member at that generation, the pending intent
        // can be cleared.
        assertTrue(HostLayoutContinuity.reconcile(intent, 5, SessionMode.FOCUS, "m1", null).clearPending)
        // A server generation of 6 is newer than the intent's 5, so the server's GRID wins and the
        // intent is dropped.
        val stale = HostLayoutContinuity.reconcile(intent, 6, SessionMode.GRID, null, null)
        assertEquals(SessionMode.GRID, stale.mode)
        assertTrue(stale.clearPending)
        // With no intent and a single member id passed last, the result is FOCUS on that member,
        // even though the server says GRID.
        val solo = HostLayoutContinuity.reconcile(null, 0, SessionMode.GRID, null, "only")
        assertEquals(SessionMode.FOCUS to "only", solo.mode to solo.focusedMemberId)
        // Of these statuses, only 404 rolls back the optimistic change; 429, 500 and a missing
        // status keep it.
        assertTrue(HostLayoutContinuity.shouldRevertOptimisticOnError(404))
        assertFalse(HostLayoutContinuity.shouldRevertOptimisticOnError(429))
        assertFalse(HostLayoutContinuity.shouldRevertOptimisticOnError(500))
        assertFalse(HostLayoutContinuity.shouldRevertOptimisticOnError(null))
    }

    @Test
    fun callingBannerFollowsTheRingingOutboundCallOnly() {
        val now = Instant.parse("2026-01-01T10:00:00Z").toEpochMilli()
        val ringing = OutboundHostCall("c1", "m1", "Ann", "2026-01-01T10:00:30Z")
        // The call expires 30 seconds after the fixed now, so it is still ringing: the call is
        // returned along with CALLING_BANNER.
        assertEquals(ringing to HostCallUiPolicy.CALLING_BANNER, HostCallUiPolicy.reconcileOutbound(ringing, null, now))
        val expired = ringing.copy(expiresAt = "2026-01-01T09:59:00Z")
        // The same call expired a minute before now, so both results are null, clearing even the
        // existing "Calling…" text.
        assertEquals(null to null, HostCallUiPolicy.reconcileOutbound(expired, "Calling…", now))
        // With no outbound call, the existing banner text is returned unchanged.
        assertEquals(null to "Saved", HostCallUiPolicy.reconcileOutbound(null, "Saved", now))
    }

    @Test
    fun emergencyPushToTalkGenerationsBannersAndFailures() {
        val idle = HostEmergencyPtt.Session(0L, Phase.Idle)
        // A press from Idle with generation 1 returns a starting session.
        val starting = HostEmergencyPtt.beginPress(idle, 1L, "GRID")!!
        // A second press while one is still starting is refused with null.
        assertNull(HostEmergencyPtt.beginPress(starting, 2L, "GRID"))
        val tx = HostEmergencyTransmission("t1", "active", "GRID", targetedCount = 3)
        // If the finger was lifted before the start answered, the transmission is not activated.
        assertNull(HostEmergencyPtt.activateIfCurrent(starting, 1L, fingerDown = false, tx))
        val active = HostEmergencyPtt.activateIfCurrent(starting, 1L, fingerDown = true, tx)!!
        assertEquals(Phase.Active to "t1", active.phase to active.transmissionId)
        // A lease refresh needs the first flag, the transmission and the Active phase together;
        // with the flag false there is no refresh.
        assertTrue(HostEmergencyPtt.shouldRefreshLease(true, tx, active.phase))
        assertFalse(HostEmergencyPtt.shouldRefreshLease(false, tx, active.phase))
        // A stop for an older press leaves a newer one alone.
        val newer = active.copy(generation = 2L)
        assertEquals(newer, HostEmergencyPtt.finishStop(newer, 1L))
        // A stop whose generation matches the session returns it to Idle.
        assertEquals(Phase.Idle, HostEmergencyPtt.finishStop(active, 1L).phase)
        // A grid-scope banner counts the targeted Guests, here 3.
        assertEquals("LIVE — Emergency · 3 Guests", HostEmergencyPtt.liveBanner(tx))
        assertEquals(
            "LIVE — Emergency · Ann",
            HostEmergencyPtt.liveBanner(tx.copy(scope = "focused", targetMemberName = "Ann")),
        )
        assertEquals(
            FailureCategory.NoTarget,
            HostEmergencyPtt.classifyStartFailure(ApiException("x", 409, "no_guests_online")),
        )
        assertEquals(FailureCategory.ServerUnavailable, HostEmergencyPtt.classifyStartFailure(IOException()))
        assertEquals(FailureCategory.Internal, HostEmergencyPtt.classifyStartFailure(IllegalStateException()))
        assertEquals("FOCUSED", HostEmergencyPtt.resolveScope(focusedMode = true))
    }

    @Test
    fun rosterOrderingWakeDetectionAndPresenceContradictions() {
        // The same Guest is built asleep and then awake, so the only difference between the two
        // rosters is the sleeping flag.
        val asleep = GuestTile("m1", "Anna", "u1", identity = "u1", isOnline = true, cameraEnabled = true,
            microphoneEnabled = true, isEnabled = true, sleeping = true)
        val awake = asleep.copy(sleeping = false)
        // Moving from asleep in the old roster to awake in the new one makes the Guest need its
        // video attached again.
        assertEquals(listOf(awake), GuestWakeRecovery.guestsNeedingVideoAttach(listOf(asleep), listOf(awake)))
        // A first appearance is no wake, and a Guest still paused stays hidden.
        assertEquals(emptyList<GuestTile>(), GuestWakeRecovery.guestsNeedingVideoAttach(emptyList(), listOf(awake)))
        assertEquals(
            emptyList<GuestTile>(),
            GuestWakeRecovery.guestsNeedingVideoAttach(listOf(asleep), listOf(awake.copy(paused = true))),
        )
        // generatedAt must strictly increase: 100 against 100 is rejected, and 101 is accepted.
        assertFalse(GuestWakeRecovery.shouldApplyRosterGeneratedAt(100L, 100L))
        assertTrue(GuestWakeRecovery.shouldApplyRosterGeneratedAt(101L, 100L))
        // A snapshot numbered 3 is older than the applied 4 and is not applied.
        assertFalse(GuestWakeRecovery.shouldApplyRosterSnapshot(3L, 4L))
        assertEquals(
            listOf("roster_offline_with_media", "connecting_duration_stale"),
            StateContradiction.codes(false, true, false, true, false, false, true, true, false, connectingDurationMs = 15_000L),
        )
        // A consistent set of flags with no connecting duration gives no codes.
        assertEquals(emptyList<String>(), StateContradiction.codes(true, true, true, true, false, false, true, true, true))
    }
}
