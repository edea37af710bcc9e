/*
 * Holds one network record decoded with kotlinx.serialization, mapping the JSON's snake_case keys
 * onto Kotlin properties.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that lacks any key still decodes: a missing is_active
 * gives true, and a missing apk_update_policy gives automatic.
 */
@Serializable
data class NetworkDto(
    val id: String = "",
    val name: String = "",
    @SerialName("public_id") val publicId: String = "",
    val slug: String = "",
    @SerialName("is_active") val isActive: Boolean = true,
    @SerialName("advanced_settings_pin_configured") val advancedSettingsPinConfigured: Boolean = false,
    @SerialName("kiosk_default_enabled") val kioskDefaultEnabled: Boolean = false,
    @SerialName("apk_update_policy") val apkUpdatePolicy: String = "automatic"
)
