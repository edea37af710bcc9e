/*
 * Picks the text shown after a connection error. Errors mentioning 401, 403 or "revok" are treated
 * as not worth reconnecting and show their own message if it reads as plain language. Every other
 * error, including null, gets the generic retry notice.
 */
package com.sysalix.app.media.livekit

object ReconnectMessaging {
    const val USER_MESSAGE = "Connection temporarily unavailable. Trying again automatically."
    const val STATUS_PILL = "Reconnecting\u2026"

    fun userFacingMessage(error: Throwable?): String {
        // Non-retryable errors show their own message unless it is blank or looks technical.
        if (!preferReconnecting(error)) {
            return error?.message?.takeIf { it.isNotBlank() && !looksTechnical(it) } ?: USER_MESSAGE
        }
        return USER_MESSAGE
    }

    /**
     * Matching is a case-insensitive substring search, so a null error or null message becomes an
     * empty string and returns true.
     */
    fun preferReconnecting(error: Throwable?): Boolean {
        val message = error?.message.orEmpty().lowercase()
        if (message.contains("401") || message.contains("403")) return false
        if (message.contains("revok")) return false
        return true
    }

    /**
     * Keyword heuristic: for example "Failed to connect to host" counts as technical, so the
     * generic message is shown instead.
     */
    private fun looksTechnical(message: String): Boolean {
        val lower = message.lowercase()
        return lower.contains("okhttp") ||
            lower.contains("livekit") ||
            lower.contains("exception") ||
            lower.contains("stack") ||
            lower.contains("at io.") ||
            lower.contains("at com.") ||
            lower.contains("http ") ||
            lower.startsWith("unable to resolve") ||
            lower.contains("failed to connect")
    }
}
