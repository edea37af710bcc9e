/*
 * Collects busy and emergency flags from three sources, each through its own setter. It merges
 * them into an AppUpdatePolicy.SafetySnapshot on demand. Each flag is atomic on its own, but a
 * snapshot reads them one by one, so it can mix values from before and after a concurrent setter.
 */
package com.sysalix.app.update

import java.util.concurrent.atomic.AtomicBoolean

/** Lock-free flags set by the media, host, and guest paths. */
class UpdateSafetyGate {
    private val mediaEmergency = AtomicBoolean(false)
    private val hostPttBusy = AtomicBoolean(false)
    private val hostEmergency = AtomicBoolean(false)
    private val guestEmergency = AtomicBoolean(false)
    private val mediaCallBusy = AtomicBoolean(false)
    private val hostCallBusy = AtomicBoolean(false)
    private val guestCallBusy = AtomicBoolean(false)
    private val mediaConnecting = AtomicBoolean(false)

    /**
     * hostPttBusy feeds both emergencyActive and hostEmergencyPttBusy, so an active PTT also
     * counts as an emergency.
     */
    fun current(): AppUpdatePolicy.SafetySnapshot =
        AppUpdatePolicy.SafetySnapshot(
            emergencyActive = mediaEmergency.get() || hostPttBusy.get() || hostEmergency.get() || guestEmergency.get(),
            hostEmergencyPttBusy = hostPttBusy.get(),
            callBusy = mediaCallBusy.get() || hostCallBusy.get() || guestCallBusy.get(),
            mediaConnecting = mediaConnecting.get(),
        )

    fun setMedia(emergencyActive: Boolean, callBusy: Boolean, mediaConnecting: Boolean) {
        mediaEmergency.set(emergencyActive)
        this.mediaCallBusy.set(callBusy)
        this.mediaConnecting.set(mediaConnecting)
    }

    fun setHost(busy: Boolean, ringing: Boolean, emergency: Boolean) {
        hostPttBusy.set(busy)
        hostCallBusy.set(ringing)
        hostEmergency.set(emergency)
    }

    fun setGuest(emergencyIncoming: Boolean, emergencyActive: Boolean, callBusy: Boolean) {
        // Incoming and active emergencies collapse into one flag, so either one being true sets
        // it.
        guestEmergency.set(emergencyIncoming || emergencyActive)
        guestCallBusy.set(callBusy)
    }
}
