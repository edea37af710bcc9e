package com.sysalix.app.core.auth

import com.sysalix.app.data.api.ApiException

/**
 * The pure access-refusal classifier: decides whether a backend failure means
 * this device's identity is gone, or is something worth retrying.
 *
 * Only an [ApiException] with a stable error code identifies an *access*
 * outcome: enrolment missing (401 with an unenrolled code) and this device
 * disabled by an administrator (403 with [ACCESS_DENIED]). Everything else,
 * including a 401 or 403 without a recognised code, is kept
 * [AccessVerdict.Transient] so a working credential is not discarded.
 */
object AccessState {
    /** Missing enrolment. */
    const val AUTHENTICATION_REQUIRED = "authentication_required"

    /** The credential names a device unknown to the backend. */
    const val UNKNOWN_DEVICE = "unknown_device"

    /** The device is no longer enrolled. */
    const val UNENROLLED = "unenrolled"

    /** An administrator disabled this device. */
    const val ACCESS_DENIED = "access_denied"

    /** The device's role does not match the request. */
    const val ROLE_MISMATCH = "role_mismatch"

    /** A PIN was entered incorrectly. */
    const val PIN_INCORRECT = "pin_incorrect"

    /** PIN entry is locked. */
    const val PIN_LOCKED = "pin_locked"

    /**
     * Only these codes under a 401 mean the enrolment is gone; any other 401 code, such as
     * role_mismatch or the PIN codes, stays transient.
     */
    private val UNENROLLED_CODES = setOf(
        AUTHENTICATION_REQUIRED,
        UNKNOWN_DEVICE,
        UNENROLLED,
    )

    /** Lower-cased, trimmed code for protocol-exact comparisons. */
    fun normalisedCode(errorCode: String?): String = errorCode?.trim()?.lowercase().orEmpty()

    /**
     * Classifies a polling failure without guessing. Anything that is not an
     * [ApiException] is transient; identity is lost only by status plus a
     * stable access code.
     */
    fun classify(error: Throwable?): AccessVerdict {
        // Null, network errors and timeouts all end here as Transient, so only a structured
        // backend response can revoke the identity.
        val api = error as? ApiException ?: return AccessVerdict.Transient
        // A code like " Access_Denied " still matches, while a null code matches none of the
        // constants.
        val errorCode = normalisedCode(api.errorCode)
        return when (api.httpCode) {
            401 -> when {
                errorCode in UNENROLLED_CODES -> AccessVerdict.Unenrolled
                else -> AccessVerdict.Transient
            }
            // A 403 with any code other than access_denied keeps the enrolment.
            403 -> when (errorCode) {
                ACCESS_DENIED -> AccessVerdict.Blocked
                else -> AccessVerdict.Transient
            }
            else -> AccessVerdict.Transient
        }
    }

    /** True for any error that ended this device's backend authority. */
    fun isRefusal(error: Throwable?): Boolean = classify(error).let {
        // classify never returns Allowed, so these two verdicts are the only refusals.
        it == AccessVerdict.Unenrolled || it == AccessVerdict.Blocked
    }

    /**
     * Whether [verdict] justifies wiping the stored credential. Only an
     * unenrolled verdict does; every other verdict preserves the enrolment.
     */
    fun shouldClearCredential(verdict: AccessVerdict): Boolean = verdict == AccessVerdict.Unenrolled

    /** Operator-facing message for a verdict. */
    fun message(verdict: AccessVerdict, serverMessage: String? = null): String = when (verdict) {
        AccessVerdict.Unenrolled ->
            "This device is no longer enrolled in SysaLix. Ask an administrator for a new setup code."
        // A null or blank server message falls back to the default text.
        AccessVerdict.Blocked ->
            serverMessage?.takeIf { it.isNotBlank() } ?: "An administrator has disabled this device."
        else -> "SysaLix is temporarily unreachable."
    }
}
