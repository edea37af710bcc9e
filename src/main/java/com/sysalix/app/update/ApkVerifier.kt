/*
 * Reads the package name, version code and signer certificate digests, either for the installed
 * app or for a downloaded APK archive, and turns them into AppUpdatePolicy values. Both public
 * calls go through packageInfo, which picks the installed or archive lookup and asks for signing
 * data with flags that fit the running SDK. The resulting PackageInfo goes to toInstalledApp,
 * which reads the version code and uses signerDigests to hash each certificate with SHA-256.
 */
package com.sysalix.app.update

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.File
import java.security.MessageDigest

internal class ApkVerifier(
    private val packageManager: PackageManager,
    private val installedPackage: String,
) {
    /**
     * Throws IllegalStateException when the lookup returns null, including when getPackageInfo
     * threw and runCatching turned that into null.
     */
    fun installedApp(): AppUpdatePolicy.InstalledApp =
        packageInfo(installedPackage, archivePath = null)?.toInstalledApp()
            ?: error("installed package missing")

    /**
     * The sha256 argument is passed through unchanged; only the package identity, version and
     * signers come from parsing the file.
     */
    fun downloadedApk(file: File, sha256: String): AppUpdatePolicy.DownloadedApk {
        // installedPackage is passed only to fill the parameter; with a non-null archivePath the
        // archive branch never reads packageName.
        val info = packageInfo(installedPackage, file.absolutePath)
            ?: error("APK could not be parsed")
        val installed = info.toInstalledApp()
        return AppUpdatePolicy.DownloadedApk(
            packageName = installed.packageName,
            versionCode = installed.versionCode,
            signerSha256 = installed.signerSha256,
            sha256 = sha256,
            byteSize = file.length(),
        )
    }

    private fun packageInfo(packageName: String, archivePath: String?): PackageInfo? {
        val flags = signingFlags()
        return if (archivePath != null) {
            val packageInfo = packageManager.getPackageArchiveInfo(archivePath, flags) ?: return null
            // Sets the parsed ApplicationInfo's source paths to the archive; when applicationInfo
            // is null the safe call skips this and the PackageInfo is still returned.
            packageInfo.applicationInfo?.apply {
                sourceDir = archivePath
                publicSourceDir = archivePath
            }
            packageInfo
        } else {
            runCatching { packageManager.getPackageInfo(packageName, flags) }.getOrNull()
        }
    }

    private fun signingFlags(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }

    private fun PackageInfo.toInstalledApp(): AppUpdatePolicy.InstalledApp =
        AppUpdatePolicy.InstalledApp(
            packageName = packageName,
            versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                longVersionCode
            } else {
                @Suppress("DEPRECATION")
                versionCode.toLong()
            },
            signerSha256 = signerDigests(),
        )

    private fun PackageInfo.signerDigests(): List<String> {
        val digest = MessageDigest.getInstance("SHA-256")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = signingInfo ?: return emptyList()
            val signers = if (signingInfo.hasMultipleSigners()) {
                signingInfo.apkContentsSigners
            } else {
                // With a single signer, the certificate history is used when present, so a rotated
                // key yields one digest per past and current certificate; otherwise it falls back
                // to the current signers.
                signingInfo.signingCertificateHistory ?: signingInfo.apkContentsSigners
            }
            return signers.orEmpty().map { signature -> digest.hexDigest(signature) }
        }
        @Suppress("DEPRECATION")
        return signatures.orEmpty().map { signature -> digest.hexDigest(signature) }
    }

    /**
     * One MessageDigest is shared across every signature in the list, so reset clears prior state
     * before each hash. Each byte becomes two lowercase hex digits, for example -1 becomes "ff",
     * so every digest is 64 characters long.
     */
    private fun MessageDigest.hexDigest(signature: Signature): String {
        reset()
        return digest(signature.toByteArray()).joinToString(separator = "") { byte ->
            "%02x".format(byte)
        }
    }
}
