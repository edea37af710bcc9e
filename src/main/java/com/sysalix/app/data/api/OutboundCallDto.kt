/*
 * Models an outbound call for kotlinx.serialization, mapping snake_case JSON keys to properties;
 * only id is required, and absent target or expiry keys decode as null.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OutboundCallDto(
  val id: String,
  @SerialName("target_member_id") val targetMemberId: String? = null,
  @SerialName("target_member_name") val targetMemberName: String? = null,
  @SerialName("expires_at") val expiresAt: String? = null,
)
