/*
 * Describes an offered Android release, decoded by kotlinx.serialization from snake_case keys;
 * every field has a default, so missing keys decode to defaults instead of failing.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Size, channel and minimum Android version default to null, while the other fields default to
 * empty text or zero.
 */
@Serializable
data class AndroidReleaseOfferDto(
    @SerialName("version_name") val versionName: String = "",
    @SerialName("version_code") val versionCode: Int = 0,
    @SerialName("package_name") val packageName: String = "",
    @SerialName("download_url") val downloadUrl: String = "",
    val sha256: String = "",
    @SerialName("file_size") val fileSize: Long? = null,
    @SerialName("build_channel") val buildChannel: String? = null,
    @SerialName("minimum_android_version") val minimumAndroidVersion: String? = null,
)
