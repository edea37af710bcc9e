/*
 * Three roles, with UNKNOWN catching any value that is not recognized.
 */
package com.sysalix.app.domain.model

enum class DeviceRole {
    HOST, GUEST, UNKNOWN;

    companion object {
        /**
         * Case-insensitive, so "host" yields HOST; null or any other text yields UNKNOWN.
         */
        fun fromApi(value: String?): DeviceRole = when (value?.uppercase()) {
            "HOST"  -> HOST
            "GUEST" -> GUEST
            else    -> UNKNOWN
        }
    }
}
