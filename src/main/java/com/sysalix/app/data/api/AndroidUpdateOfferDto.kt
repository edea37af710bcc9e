/*
 * Holds an Android update offer decoded from JSON, mapping snake_case keys onto these properties.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys take defaults, so an empty object decodes as an automatic policy with nulls.
 */
@Serializable
data class AndroidUpdateOfferDto(
    val policy: String = "automatic",
    @SerialName("install_when_safe")
    val installWhenSafe: Boolean = false,
    @SerialName("approved_version_code")
    val approvedVersionCode: Int? = null,
    @SerialName("force_version_code")
    val forceVersionCode: Int? = null,
    val release: AndroidReleaseOfferDto? = null,
)
