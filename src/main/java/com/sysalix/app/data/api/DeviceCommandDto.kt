package com.sysalix.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * A missing status field decodes as "PENDING".
 */
@Serializable
data class DeviceCommandDto(
    val id: String,
    @SerialName("command_type") val commandType: String,
    val status: String = "PENDING",
    val payload: JsonObject? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
) {
    /**
     * Extrahiert [payload]["call_id"] robust als String.
     *
     * Jeder Fehler beim Lesen als Primitive wird als `null` durchgereicht;
     * leere oder nur aus Leerzeichen bestehende Werte ebenfalls.
     */
    fun payloadCallId(): String? {
        val element = payload?.get("call_id") ?: return null
        // An object or array under call_id makes jsonPrimitive throw, and JSON null yields null. A
        // number comes back as its text, so 42 becomes "42".
        return runCatching { element.jsonPrimitive.contentOrNull }.getOrNull()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }
}
