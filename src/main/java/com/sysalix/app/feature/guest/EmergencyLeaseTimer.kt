/*
 * After the delay, if the last emergency lease is no longer targeted, switches emergency volume
 * off and expires emergency media.
 */
package com.sysalix.app.feature.guest

import com.sysalix.app.media.audio.EmergencyLeaseExpiry

import kotlinx.coroutines.delay

internal suspend fun GuestViewModel.expireEmergencyLeaseAfter(delayMs: Long) {
    delay(delayMs)
    if (!EmergencyLeaseExpiry.stillTargeted(true, lastEmergencyLeaseIso)) {
        applyEmergencyVolume(false)
        expireGuestEmergencyMedia()
    }
}
