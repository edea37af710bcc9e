package com.sysalix.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body carrying the setup code, serialized as `setup_code`.
 */
@Serializable
data class EnrolBodyDto(
    @SerialName("setup_code") val setupCode: String,
)
