/*
 * Turns any Throwable into a short message for host-facing screens by working through checks in a
 * fixed order. An ApiException is matched first on its backend error code, then on its HTTP
 * status, then on its own message, which is shown only if it is short and passes looksTechnical.
 * Other errors go through isServerUnreachable before the generic and temporary fallbacks.
 * diagnosticDetail builds a separate, unfiltered line for diagnostics.
 */
package com.sysalix.app.core.ui

import com.sysalix.app.data.api.ApiException
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

/**
 * Maps internal exceptions, HTTP errors, and backend error codes to safe text for host-facing screens.
 */
object UserFacingErrors {
    const val PIN_LOCKED = "Too many incorrect PIN attempts. Try again later."
    const val INCORRECT_PIN = "Incorrect PIN"
    const val RECONNECTING = "Reconnecting…"
    const val TEMPORARY = "Temporarily unavailable. Please try again."
    const val GENERIC = "Couldn't complete that action. Please try again."
    const val SERVER_UNREACHABLE = "Could not reach the server. Please try again."
    const val NO_GUESTS_ONLINE = "No Guests are currently online."
    const val GUEST_UNAVAILABLE = "That Guest is not currently online."
    /** User-facing copy when the server appears to be outdated (e.g. missing API routes). */
    const val SERVER_NEEDS_UPDATE = "This tablet needs a server update."

    fun message(error: Throwable): String {
        val api = error as? ApiException
        if (api != null) {
            // The backend code is compared case-insensitively, and any code not listed falls
            // through to the HTTP status checks.
            api.errorCode?.uppercase(Locale.ROOT)?.let { code ->
                when (code) {
                    "PIN_LOCKED" -> return PIN_LOCKED
                    "PIN_INCORRECT" -> return INCORRECT_PIN
                    "NO_GUESTS_ONLINE" -> return NO_GUESTS_ONLINE
                    "GUEST_UNAVAILABLE" -> {
                        val m = api.message
                        // The server's wording is kept only when it is non-blank, plain-looking
                        // and at most 80 characters; otherwise the fixed text is used.
                        if (!m.isNullOrBlank() && !looksTechnical(m) && m.length <= 80) return m
                        return GUEST_UNAVAILABLE
                    }
                }
            }
            // 404 is checked before the message, so any server text on a 404 is never shown.
            if (api.code == 404) return SERVER_NEEDS_UPDATE
            val code = api.code
            // For example, 503, 408 or 429 all give TEMPORARY whatever the body says.
            if (code in 500..599 || code == 408 || code == 429) return TEMPORARY
            val raw = api.message
            val plain =
                raw != null &&
                    raw.isNotBlank() &&
                    raw.length <= 80 &&
                    !looksTechnical(raw)
            if (plain) return raw
            return GENERIC
        }
        if (isServerUnreachable(error)) return SERVER_UNREACHABLE
        val msg = error.message ?: ""
        // For non-API errors, a blank or plain message gives GENERIC, while a technical-looking
        // one such as "JSON timeout" gives TEMPORARY.
        if (msg.isBlank() || !looksTechnical(msg)) return GENERIC
        return TEMPORARY
    }

    /** No route to host, missing Wi‑Fi/DNS, or (e.g.) cleartext blocked before any TCP connect. */
    fun isServerUnreachable(error: Throwable): Boolean = when {
        // UnknownHostException and SocketTimeoutException are IOException subclasses, so they must
        // be matched before the keyword branch to return true unconditionally.
        error is UnknownHostException -> true
        error is SocketTimeoutException -> true
        error is IOException -> {
            val m = (error.message ?: "").lowercase(Locale.ROOT)
            m.contains("failed to connect") ||
                m.contains("unable to resolve") ||
                m.contains("network is unreachable") ||
                m.contains("connection refused") ||
                m.contains("timeout") ||
                m.contains("cleartext") ||
                m.contains("cleartexttraffic")
        }
        else -> {
            // Outside IOException a bare "timeout" is not enough; it must appear together with
            // "connect".
            val m = (error.message ?: "").lowercase(Locale.ROOT)
            m.contains("failed to connect") || m.contains("cleartext") ||
                (m.contains("timeout") && m.contains("connect"))
        }
    }

    /** Short technical line for UI diagnostics (truncated). */
    fun diagnosticDetail(error: Throwable, maxLen: Int = 240): String {
        val api = error as? ApiException
        // For example, ApiException 500 with code X and message "boom" gives "ApiException
        // http=500 code=X boom", cut to maxLen characters.
        val parts = buildList {
            add(error.javaClass.simpleName)
            if (api != null) {
                add("http=${api.code}")
                api.errorCode?.let { add("code=$it") }
            }
            error.message?.takeIf { it.isNotBlank() }?.let { add(it) }
        }
        return parts.joinToString(" ").take(maxLen)
    }

    fun looksTechnical(message: String?): Boolean {
        // Null or blank counts as technical, so such text is never shown to the user.
        if (message.isNullOrBlank()) return true
        val lower = message.lowercase(Locale.ROOT)
        // These are plain substring checks, so any brace, any bracket or a word like "timeout"
        // anywhere in the message marks it technical.
        return lower.contains("{") ||
            lower.contains("}") ||
            lower.contains("[") ||
            lower.startsWith("invalid json") ||
            lower.startsWith("http ") ||
            lower.contains("okhttp") ||
            lower.contains("exception") ||
            lower.contains("traceback") ||
            lower.contains("serializer") ||
            lower.contains("/api/") ||
            lower.contains("jsondecode") ||
            lower.contains("unexpected character") ||
            lower.contains("failed to connect") ||
            lower.contains("timeout") ||
            lower.contains("\"error\"") ||
            lower.contains("\"ok\"")
    }
}
