/*
 * Serializable emergency record: id, member and status are required, while a missing member_id
 * decodes to null.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EmergencyDto(
    val id: String,
    val member: String,
    @SerialName("member_id") val memberId: String? = null,
    val status: String,
)
