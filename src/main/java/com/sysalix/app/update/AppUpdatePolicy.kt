/*
 * Pure decision rules for an app self-update: whether to fetch an offered release, whether its
 * download link is acceptable, whether a downloaded APK passes its checks, and whether to install
 * now. A caller typically goes through shouldDownload and isTrustedApkUrl, then verifyDownloaded,
 * then shouldInstall, though the code does not enforce that order. verifyDownloaded chains the
 * smaller checks, and shouldInstall combines the offer flag, device-owner status and a
 * SafetySnapshot. The object holds no mutable state, so every answer depends only on the
 * arguments.
 */
package com.sysalix.app.update

import java.net.URI
import java.util.Locale

object AppUpdatePolicy {
    const val STATE_IDLE = "idle"
    const val STATE_DOWNLOADING = "downloading"
    const val STATE_VERIFIED = "verified"
    const val STATE_INSTALLING = "installing"
    const val STATE_FAILED = "failed"
    const val STATE_DEFERRED = "deferred"

    data class Offer(
        val policy: String = "automatic",
        val installWhenSafe: Boolean = false,
        val approvedVersionCode: Int? = null,
        val release: Release? = null
    )

    data class Release(
        val versionName: String,
        val versionCode: Int,
        val packageName: String,
        val downloadUrl: String,
        val sha256: String,
        val fileSize: Long? = null
    )

    data class SafetySnapshot(
        val emergencyActive: Boolean = false,
        val hostEmergencyPttBusy: Boolean = false,
        val callBusy: Boolean = false,
        val mediaConnecting: Boolean = false
    ) {
        fun isSafe(): Boolean = installBlockReason() == null

        /**
         * The first true flag wins, so if emergencyActive and callBusy are both set, the reason is
         * "emergency_active".
         */
        fun installBlockReason(): String? = when {
            emergencyActive -> "emergency_active"
            hostEmergencyPttBusy -> "host_emergency_ptt"
            callBusy -> "call_busy"
            mediaConnecting -> "media_connecting"
            else -> null
        }
    }

    data class DownloadedApk(
        val packageName: String,
        val versionCode: Long,
        val signerSha256: List<String>,
        val sha256: String,
        val byteSize: Long
    )

    data class InstalledApp(
        val packageName: String,
        val versionCode: Long,
        val signerSha256: List<String>
    )

    fun shouldDownload(offer: Offer, installedVersionCode: Long, installedPackage: String): Boolean {
        /**
         * An offer without a release never triggers a download.
         */
        val release = offer.release ?: return false
        if (release.packageName != installedPackage) return false
        /**
         * Installed 41 with available 42 passes, while 42 with 42 returns false.
         */
        if (!isNewer(installedVersionCode, release.versionCode)) return false
        return release.sha256.isNotBlank() && release.downloadUrl.isNotBlank()
    }

    /**
     * All three must hold, so with installWhenSafe false this never returns true, whatever the
     * safety state.
     */
    fun shouldInstall(offer: Offer, deviceOwner: Boolean, safety: SafetySnapshot): Boolean =
        offer.installWhenSafe && canSilentInstall(deviceOwner) && safety.isSafe()

    fun isNewer(installedVersionCode: Long, availableVersionCode: Int): Boolean =
        availableVersionCode > installedVersionCode

    /**
     * For the same inputs this is always the negation of isNewer.
     */
    fun isCurrent(installedVersionCode: Long, availableVersionCode: Int): Boolean =
        installedVersionCode >= availableVersionCode

    fun canSilentInstall(deviceOwner: Boolean): Boolean = deviceOwner

    /**
     * The APK must match both the release's package and the installed one, so a release naming
     * another package is rejected even if the file matches it.
     */
    fun packageAccepted(
        downloadedPackage: String,
        expectedPackage: String,
        installedPackage: String
    ): Boolean = downloadedPackage == expectedPackage && downloadedPackage == installedPackage

    fun checksumMatches(actualHex: String, expectedHex: String): Boolean {
        val actual = actualHex.trim().lowercase(Locale.ROOT)
        val expected = expectedHex.trim().lowercase(Locale.ROOT)
        // Trimming and lowercasing let uppercase or padded hex compare equal, and the 64-character
        // length check rejects a blank or truncated expected value.
        return actual.length == 64 && expected.length == 64 && actual == expected
    }

    /**
     * A null, zero or negative expected size skips the check.
     */
    fun fileSizeAccepted(actualBytes: Long, expectedBytes: Long?): Boolean =
        expectedBytes == null || expectedBytes <= 0L || actualBytes == expectedBytes

    /**
     * With allowReinstall the same version passes, but verifyDownloaded uses the default false, so
     * it rejects an equal version.
     */
    fun versionAccepted(
        downloadedVersionCode: Long,
        installedVersionCode: Long,
        allowReinstall: Boolean = false
    ): Boolean = if (allowReinstall) downloadedVersionCode >= installedVersionCode else downloadedVersionCode > installedVersionCode

    // The APK must come from the backend's host, must not downgrade from https, and must use a known download path.
    fun isTrustedApkUrl(downloadUrl: String, backendBaseUrl: String, versionName: String): Boolean {
        // URI throws on malformed input, and runCatching turns that into a rejection.
        val requested = runCatching { URI(downloadUrl) }.getOrNull() ?: return false
        val base = runCatching { URI(backendBaseUrl) }.getOrNull() ?: return false
        val requestedHost = requested.host?.lowercase(Locale.ROOT) ?: return false
        val baseHost = base.host?.lowercase(Locale.ROOT) ?: return false
        // Only hosts are compared, so a different port on the same host still passes.
        if (requestedHost != baseHost) return false
        if (base.scheme.equals("https", ignoreCase = true) && !requested.scheme.equals("https", ignoreCase = true)) return false
        // An http backend accepts either http or https links, but schemes such as ftp are always
        // refused.
        if (!requested.scheme.equals("https", ignoreCase = true) && !requested.scheme.equals("http", ignoreCase = true)) return false

        // A trailing slash is dropped before matching. For versionName 2.1.0 the accepted paths
        // are /downloads/android/SysaLix-2.1.0.apk and /download/android/2.1.0.
        val path = requested.path?.trimEnd('/') ?: return false
        val allowedPaths = listOf(
            "/downloads/android/SysaLix-$versionName.apk",
            "/download/android/$versionName"
        )
        // URI.path excludes the query and fragment, so a link with "?x=1" appended still matches.
        return path in allowedPaths
    }

    fun verifyDownloaded(
        downloaded: DownloadedApk,
        release: Release,
        installed: InstalledApp
    ): String? = when {
        // The checks run in this order, and the first failure's message is returned, while null
        // means every check passed.
        !checksumMatches(downloaded.sha256, release.sha256) -> "checksum mismatch"
        !fileSizeAccepted(downloaded.byteSize, release.fileSize) -> "file size mismatch"
        !packageAccepted(downloaded.packageName, release.packageName, installed.packageName) -> "package name mismatch"
        !versionAccepted(downloaded.versionCode, installed.versionCode) -> "version is not newer"
        !signingCompatible(downloaded.signerSha256, installed.signerSha256) -> "signing identity mismatch"
        else -> null
    }

    fun signingCompatible(downloadedSigners: List<String>, installedSigners: List<String>): Boolean {
        // Empty signer lists always fail rather than trivially matching.
        if (downloadedSigners.isEmpty() || installedSigners.isEmpty()) return false
        val downloaded = downloadedSigners.map { it.lowercase(Locale.ROOT) }.toSet()
        val installed = installedSigners.map { it.lowercase(Locale.ROOT) }.toSet()
        // Hex case is ignored, and one shared digest is enough, so ["AB"] and ["ab", "cd"] count
        // as compatible.
        return downloaded.intersect(installed).isNotEmpty()
    }
}
