/*
 * Maps any enrolment failure to one of a fixed set of setup-screen messages, checking in this
 * order: an unreachable server, a known error code, HTTP status 429 or 5xx, then keywords in a
 * short non-technical server message, then status 400 or 403, and finally a generic fallback. The
 * first check that matches wins, so moving a check changes which message the user sees.
 */
package com.sysalix.app.feature.setup

import com.sysalix.app.core.ui.UserFacingErrors
import com.sysalix.app.data.api.ApiException

/**
 * Maps setup-enrolment failures to short copy for the setup screen.
 * Prefers [ApiException.errorCode] when it is present.
 */
internal object SetupEnrolmentErrors {
    /**
     * Returns calm, user-facing copy for any enrolment failure.
     * Short server messages that do not look technical are passed through as-is.
     */
    fun message(error: Throwable): String {
        if (UserFacingErrors.isServerUnreachable(error)) {
            return SERVER_UNREACHABLE
        }
        val apiError = error as? ApiException
        if (apiError != null) {
            // The code is compared case-insensitively, so "expired_code" returns EXPIRED_CODE. A
            // null or unknown code falls through to the status checks.
            when (apiError.errorCode?.uppercase()) {
                "INVALID_CODE" -> return INVALID_CODE
                "EXPIRED_CODE" -> return EXPIRED_CODE
                "CODE_ALREADY_USED" -> return CODE_ALREADY_USED
                "DEVICE_NOT_ELIGIBLE", "DEVICE_REVOKED", "NOT_ELIGIBLE" -> return DEVICE_NOT_ELIGIBLE
                "RESPONSE_PARSE_FAILED", "ENROL_RESPONSE_INVALID" -> return RESPONSE_INVALID
                "RATE_LIMITED" -> return RATE_LIMITED
            }
            if (apiError.code == 429) return RATE_LIMITED
            // The range is inclusive, so 500 and 599 both get the fixed server-problem text.
            if (apiError.code in 500..599) {
                return "The server had a problem. Please try again shortly."
            }
            // A null message becomes empty, which skips keyword matching entirely.
            val serverMessage = apiError.message?.trim().orEmpty()
            if (serverMessage.isNotEmpty() && !UserFacingErrors.looksTechnical(serverMessage)) {
                val lower = serverMessage.lowercase()
                // Branches are tried top to bottom, so a message containing both "expired" and
                // "invalid setup code" maps to EXPIRED_CODE.
                when {
                    lower.contains("could not be processed") ||
                        lower.contains("could not read server response") ||
                        lower.contains("cannot read server response") ->
                        return RESPONSE_INVALID
                    lower.contains("expired") -> return EXPIRED_CODE
                    lower.contains("already been used") || lower.contains("already used") ->
                        return CODE_ALREADY_USED
                    lower.contains("cannot be enrolled") || lower.contains("not eligible") ->
                        return DEVICE_NOT_ELIGIBLE
                    // Both phrases must appear, so "invalid request" alone does not match.
                    lower.contains("invalid") && lower.contains("setup code") ->
                        return INVALID_CODE
                    // A trimmed message of 100 characters or fewer is shown verbatim. A longer
                    // unmatched one falls through to the status check below.
                    serverMessage.length <= MAX_SERVER_MESSAGE_LEN -> return serverMessage
                }
            }
            // This is reached only when the message is empty, technical, or long and unmatched.
            if (apiError.code == 403 || apiError.code == 400) return INVALID_CODE
        }
        return GENERIC
    }

    const val SERVER_UNREACHABLE =
        "Could not reach the server. Please try again."

    const val INVALID_CODE =
        "That setup code is not valid. Check it and try again."

    const val EXPIRED_CODE =
        "That setup code has expired. Ask for a new one in the Control Panel."

    const val CODE_ALREADY_USED =
        "That setup code has already been used. Ask for a new one."

    const val DEVICE_NOT_ELIGIBLE =
        "This device cannot be connected right now. Ask an administrator for help."

    const val RATE_LIMITED =
        "Too many attempts. Please wait a moment and try again."

    const val GENERIC =
        "Could not connect this device. Please try again."

    const val RESPONSE_INVALID =
        "Setup response could not be processed. Ask for a new setup code and update the app if this continues."

    /**
     * The limit is inclusive, so a message of exactly 100 characters still passes through.
     */
    private const val MAX_SERVER_MESSAGE_LEN = 100
}
