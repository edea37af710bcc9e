/*
 * Immutable network record whose optional fields have defaults, with apkUpdatePolicy defaulting to
 * "automatic".
 */
package com.sysalix.app.domain.model

data class NetworkInfo(
    val id: String,
    val name: String,
    val publicId: String = "",
    val slug: String,
    val isActive: Boolean,
    val advancedSettingsPinConfigured: Boolean = false,
    val kioskDefaultEnabled: Boolean = false,
    val apkUpdatePolicy: String = "automatic",
)
