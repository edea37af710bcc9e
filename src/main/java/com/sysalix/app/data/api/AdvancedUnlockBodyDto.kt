/*
 * Carries a PIN as the only field of a serializable request body.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AdvancedUnlockBodyDto(val pin: String)
