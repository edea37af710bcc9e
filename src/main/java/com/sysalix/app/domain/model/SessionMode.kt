/*
 * Session display modes, parsed from API strings.
 */
package com.sysalix.app.domain.model

enum class SessionMode {
    GRID,
    FOCUS,
    UNKNOWN,
    ;

    companion object {
        /**
         * Matching ignores case via uppercase(), so "focused" becomes FOCUS; null or unrecognised
         * values become UNKNOWN.
         */
        fun fromApi(value: String?): SessionMode =
            when (value?.uppercase()) {
                "GRID" -> GRID
                "FOCUS", "FOCUSED" -> FOCUS
                else -> UNKNOWN
            }
    }
}
