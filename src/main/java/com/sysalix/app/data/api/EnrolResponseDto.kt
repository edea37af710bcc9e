/*
 * Holds a decoded enrolment reply, mapping snake_case JSON keys onto Kotlin properties through
 * SerialName.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a reply missing keys still decodes, with ok false and the rest
 * null; callers must null-check credentials before using them.
 */
@Serializable
data class EnrolResponseDto(
    val ok: Boolean = false,
    val error: String? = null,
    @SerialName("device_credential") val deviceCredential: String? = null,
    @SerialName("device_uid") val deviceUid: String? = null,
    @SerialName("public_id") val publicId: String? = null,
    @SerialName("display_name") val displayName: String? = null,
    val role: String? = null,
    @SerialName("network_name") val networkName: String? = null,
    @SerialName("network_public_id") val networkPublicId: String? = null,
    @SerialName("device_public_id") val devicePublicId: String? = null,
    val network: NetworkDto? = null,
)
