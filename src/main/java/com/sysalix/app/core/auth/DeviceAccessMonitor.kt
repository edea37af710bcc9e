package com.sysalix.app.core.auth

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The runtime demotion signal for "your identity is gone" outcomes.
 *
 * Only the access failures that [AccessState] classifies as non-transient
 * change the verdict; every other failure leaves the credential intact.
 */
class DeviceAccessMonitor {
    private val _verdict = MutableStateFlow(AccessVerdict.Allowed)
    val verdict: StateFlow<AccessVerdict> = _verdict.asStateFlow()

    /** Backend-provided explanation shown before the device returns to setup. */
    private val _serverMessage = MutableStateFlow<String?>(null)
    val serverMessage: StateFlow<String?> = _serverMessage.asStateFlow()

    /**
     * Transient is never recorded, so any value other than Allowed is Unenrolled or Blocked.
     */
    fun isRevoked(): Boolean = _verdict.value != AccessVerdict.Allowed

    /** A successful request does not change the recorded verdict. */
    fun recordSuccess() {
    }

    /**
     * Classifies [error] and records a revoked identity exactly once. Once an
     * access verdict is set it stays until [reset], so a second refusal does
     * not overwrite the recorded message. Returns true only for a new access
     * transition.
     */
    fun recordFailure(error: Throwable?): Boolean {
        // The first refusal wins: later failures, even ones with a different verdict, are ignored
        // until reset.
        if (isRevoked()) return false
        val verdict = AccessState.classify(error)
        if (verdict == AccessVerdict.Transient) return false
        // The message is written before the verdict, so a collector reacting to the verdict
        // already finds the message set.
        _serverMessage.value = error?.message
        _verdict.value = verdict
        return true
    }

    /** Returns to the allowed state and drops the recorded message. */
    fun reset() {
        _verdict.value = AccessVerdict.Allowed
        _serverMessage.value = null
    }
}
