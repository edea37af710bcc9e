/*
 * After the given delay, re-checks the incoming call and the pending outbound call against their
 * ring windows. It drops whichever has lapsed from the guest UI state and stops the ringtone when
 * a call ends. It clears the "Calling Host…" banner only once the outbound call has lapsed. If
 * either call still rings, it re-arms the expiry check.
 */
package com.sysalix.app.feature.guest

import com.sysalix.app.media.audio.CallRingPolicy

import kotlinx.coroutines.delay

internal suspend fun GuestViewModel.expireCallAfter(delayMs: Long) {
    delay(delayMs)
    val incoming = _ui.value.incomingCall
    val pending = _ui.value.pendingCallId
    // Both the incoming and the pending outbound call are checked against the same state snapshot.
    val incomingStillRinging = incoming?.let { CallRingPolicy.stillRinging(it.expiresAt) } == true
    val pendingStillRinging = pending != null &&
        CallRingPolicy.stillRinging(_ui.value.pendingCallExpiresAt)
    // Stops the ringtone for a lapsed incoming call even while the outbound call still rings.
    if (!incomingStillRinging && incoming != null) ringtone.stop("expired")
    _ui.value = _ui.value.copy(
        incomingCall = incoming?.takeIf { incomingStillRinging },
        pendingCallId = pending?.takeIf { pendingStillRinging },
        pendingCallExpiresAt = _ui.value.pendingCallExpiresAt?.takeIf { pendingStillRinging },
        banner = if (pendingStillRinging) _ui.value.banner else _ui.value.banner?.takeIf { it != "Calling Host…" },
    )
    if (!incomingStillRinging && !pendingStillRinging) {
        ringtone.stop("expired")
    } else {
        // Re-arms with the values just written, so only the calls still ringing are checked again.
        armCallExpiry(_ui.value.incomingCall, _ui.value.pendingCallExpiresAt)
    }
}
