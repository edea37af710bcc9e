/*
 * Pins the pure policy functions the media session jobs depend on. These are reconnect backoff,
 * duplicate-identity retry delays, retry gating, disconnect classification, the host's grid
 * subscribe quality by guest count, and the call-answer activation decision. Each test calls the
 * policy objects directly with fixed inputs and needs no Android runtime. The only state is a
 * seeded Random, so the tests share nothing and can run in any order.
 */
package com.sysalix.app.media.livekit

import com.sysalix.app.media.audio.CallAnswerActivationPolicy
import com.sysalix.app.media.livekit.SessionReconnectPolicy.RetryTrigger
import com.sysalix.app.media.livekit.SysaLixMediaQualityPolicy.SubscribeQuality
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the media session jobs rest on: backoff, retry gates, grid quality and call activation. */
class MediaSessionRulesTest {

    @Test
    fun reconnectBackoffDoublesFromOneSecondUpToThirtyWithJitter() {
        // Without jitter the delay is 1 s for attempts 0 and 1, then doubles per attempt (2 s, 4
        // s, 16 s at attempt 5). Attempt 6 would double to 32 s and is capped at 30 s, and attempt
        // 40 must still come back as 30 s.
        assertEquals(
            listOf(1_000L, 1_000L, 2_000L, 4_000L, 16_000L, 30_000L, 30_000L),
            listOf(0, 1, 2, 3, 5, 6, 40).map { ReconnectPolicy.delayForAttempt(it, jitter = false) },
        )
        // Seed 7 makes the jittered draws repeatable. Every one of the 50 draws for attempt 4 must
        // land in [4 s, 8 s).
        val random = Random(7)
        repeat(50) {
            val delay = ReconnectPolicy.delayForAttempt(4, random)
            assertTrue(delay in 4_000L until 8_000L)
        }
        // A duplicate identity waits 45 s on the first retry and 90 s on the second. The third
        // gets Long.MAX_VALUE.
        assertEquals(45_000L, SessionReconnectPolicy.duplicateIdentityRetryDelayMs(1))
        assertEquals(90_000L, SessionReconnectPolicy.duplicateIdentityRetryDelayMs(2))
        assertEquals(Long.MAX_VALUE, SessionReconnectPolicy.duplicateIdentityRetryDelayMs(3))
    }

    @Test
    fun retryIsRefusedWhenInactiveRevokedSdkResumingOrUserRetryOnReadyRoom() {
        // The defaults are the one case that is honored: a user trigger on an active, unrevoked
        // session while the SDK is not resuming, the phase is Reconnecting and the room is not
        // ready. Each assertion below changes one argument.
        fun honor(
            trigger: RetryTrigger = RetryTrigger.USER,
            active: Boolean = true,
            revoked: Boolean = false,
            sdk: Boolean = false,
            phase: ConnectionPhase = ConnectionPhase.Reconnecting,
            ready: Boolean = false,
        ) = SessionReconnectPolicy.shouldHonorRetry(trigger, active, revoked, sdk, phase, ready)
        assertTrue(honor())
        assertFalse(honor(active = false))
        assertFalse(honor(revoked = true))
        assertFalse(honor(sdk = true))
        // A user retry on a connected, ready room is refused, while the same state is honored for
        // an operator trigger on the next line.
        assertFalse(honor(phase = ConnectionPhase.Connected, ready = true))
        assertTrue(honor(trigger = RetryTrigger.OPERATOR, phase = ConnectionPhase.Connected, ready = true))
        // The choice turns on the exception: a native-library-unavailable message prefers the
        // reconnecting message, and an HTTP 403 message does not.
        assertTrue(ReconnectMessaging.preferReconnecting(IllegalStateException("LiveKit native library unavailable")))
        assertFalse(ReconnectMessaging.preferReconnecting(IllegalStateException("HTTP 403")))
        // A null reason counts as recoverable, and the exact string "DUPLICATE_IDENTITY" selects
        // its own class.
        assertEquals(SessionReconnectPolicy.DisconnectClass.RECOVERABLE, SessionReconnectPolicy.classify(null))
        assertEquals(SessionReconnectPolicy.DisconnectClass.DUPLICATE_IDENTITY, SessionReconnectPolicy.classify("DUPLICATE_IDENTITY"))
    }

    @Test
    fun hostGridQualityFallsWithGuestCountWhileFocusAndGuestsStayHigh() {
        // The viewer is always the host here, and grid mode is on unless a call says otherwise.
        fun host(guests: Int, grid: Boolean = true, focused: Boolean = false) =
            SysaLixMediaQualityPolicy.preferredSubscribeQuality(
                viewerIsHost = true,
                gridMode = grid,
                publicationIsFocusedGuest = focused,
                hostGuestCount = guests,
            )
        // One or two guests keep HIGH, three through six drop to MEDIUM, and seven drops to LOW.
        // The cases sit on each edge of the bands.
        assertEquals(
            listOf(SubscribeQuality.HIGH, SubscribeQuality.HIGH, SubscribeQuality.MEDIUM, SubscribeQuality.MEDIUM, SubscribeQuality.LOW),
            listOf(1, 2, 3, 6, 7).map { host(it) },
        )
        // A focused guest, a non-grid layout or a viewer who is not the host keeps HIGH even at
        // nine guests.
        assertEquals(SubscribeQuality.HIGH, host(9, focused = true))
        assertEquals(SubscribeQuality.HIGH, host(9, grid = false))
        assertEquals(
            SubscribeQuality.HIGH,
            SysaLixMediaQualityPolicy.preferredSubscribeQuality(viewerIsHost = false, gridMode = true, publicationIsFocusedGuest = false, hostGuestCount = 9),
        )
    }

    @Test
    fun answeredCallActivatesOnlyForTheRingingCallWithinTheWindow() {
        // The clock is fixed at 100_000 ms, and only the reason string is compared.
        fun decide(id: String?, current: String?, createdAt: Long?) =
            CallAnswerActivationPolicy.decide(id, current, createdAt, nowEpochMs = 100_000L).reason
        // A createdAt of 40_000 is exactly 60 s old and activates, while 39_999 is stale, so 60 s
        // is the inclusive edge. A null current call also activates, a blank id counts as missing,
        // and a createdAt of 0 counts as missing.
        assertEquals("activate", decide("c1", "c1", 40_000L))
        assertEquals("activate", decide("c1", null, 40_000L))
        assertEquals("stale_age", decide("c1", "c1", 39_999L))
        assertEquals("wrong_call", decide("c1", "c2", 90_000L))
        assertEquals("missing_call_id", decide(" ", "c1", 90_000L))
        assertEquals("missing_created_at", decide("c1", "c1", 0L))
    }
}
