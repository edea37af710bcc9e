/*
 * Exercises the app's update rules. verifyDownloaded returns null for an APK that matches both the
 * release and the installed app, or else the text of a single refusal. isTrustedApkUrl,
 * shouldDownload and shouldInstall decide whether an offer is acted on. UpdateSafetyGate merges
 * Host, Guest and media states into a snapshot, and installBlockReason on that snapshot names what
 * holds the install. Each test starts from values that pass and then changes one field with copy,
 * so each assertion isolates one rule.
 */
package com.sysalix.app.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AppUpdateRulesTest {

    /**
     * 64 characters, the length of a hex SHA-256 digest.
     */
    private val sha = "a".repeat(64)
    private val release = AppUpdatePolicy.Release(
        versionName = "1.3.5",
        versionCode = 1003005,
        packageName = "com.sysalix.app",
        downloadUrl = "https://backend.example/downloads/android/SysaLix-1.3.5.apk",
        sha256 = sha,
        fileSize = 100L,
    )
    /**
     * The installed versionCode is one below the release's 1003005.
     */
    private val installed = AppUpdatePolicy.InstalledApp("com.sysalix.app", 1003004L, listOf("AB01"))
    /**
     * The signer is lower case and the checksum upper case, against the upper-case installed
     * signer and lower-case release checksum, yet the APK is accepted.
     */
    private val good = AppUpdatePolicy.DownloadedApk("com.sysalix.app", 1003005L, listOf("ab01"), sha.uppercase(), 100L)

    @Test
    fun downloadedApkIsRefusedForTheFirstFailingCheck() {
        assertNull(AppUpdatePolicy.verifyDownloaded(good, release, installed))
        assertEquals("file size mismatch", AppUpdatePolicy.verifyDownloaded(good.copy(byteSize = 99L), release, installed))
        assertEquals("package name mismatch", AppUpdatePolicy.verifyDownloaded(good.copy(packageName = "x.y"), release, installed))
        // An equal versionCode counts as not newer.
        assertEquals("version is not newer", AppUpdatePolicy.verifyDownloaded(good.copy(versionCode = 1003004L), release, installed))
        assertEquals("signing identity mismatch", AppUpdatePolicy.verifyDownloaded(good.copy(signerSha256 = listOf("cd")), release, installed))
        // An empty signer list is refused like a wrong one.
        assertEquals("signing identity mismatch", AppUpdatePolicy.verifyDownloaded(good.copy(signerSha256 = emptyList()), release, installed))
    }

    @Test
    fun offersNeedTheBackendsSchemeAKnownPathTheAppsPackageAChecksumAndInstallWhenSafe() {
        val base = "https://backend.example"
        // Accepted with an upper-case host and a path other than the release's downloadUrl.
        assertTrue(AppUpdatePolicy.isTrustedApkUrl("https://BACKEND.example/download/android/1.3.5/", base, "1.3.5"))
        // Refused only for http, since the path matches the release URL.
        assertFalse(AppUpdatePolicy.isTrustedApkUrl("http://backend.example/downloads/android/SysaLix-1.3.5.apk", base, "1.3.5"))

        val offer = AppUpdatePolicy.Offer(installWhenSafe = true, release = release)
        assertFalse(AppUpdatePolicy.shouldDownload(offer, 1003004L, "com.other"))
        // A blank checksum blocks the download.
        assertFalse(AppUpdatePolicy.shouldDownload(offer.copy(release = release.copy(sha256 = " ")), 1003004L, "com.sysalix.app"))
        // The offer's own flag vetoes installing even with an empty snapshot.
        assertFalse(AppUpdatePolicy.shouldInstall(offer.copy(installWhenSafe = false), true, AppUpdatePolicy.SafetySnapshot()))
    }

    @Test
    fun safetyGateHoldsTheInstallWhileACallEmergencyPushToTalkOrConnectionRuns() {
        val gate = UpdateSafetyGate()
        assertNull(gate.current().installBlockReason())
        // Ringing alone already blocks as call_busy.
        gate.setHost(busy = false, ringing = true, emergency = false)
        assertEquals("call_busy", gate.current().installBlockReason())
        // busy with emergency=false still reports emergency_active and sets hostEmergencyPttBusy.
        gate.setHost(busy = true, ringing = false, emergency = false)
        assertEquals("emergency_active", gate.current().installBlockReason())
        assertTrue(gate.current().hostEmergencyPttBusy)
        gate.setGuest(emergencyIncoming = true, emergencyActive = false, callBusy = false)
        // The Host's own answer does not clear the Guest's emergency.
        gate.setHost(busy = false, ringing = false, emergency = false)
        assertEquals("emergency_active", gate.current().installBlockReason())
        // The Guest is cleared first, so only the media flag is left set.
        gate.setGuest(emergencyIncoming = false, emergencyActive = false, callBusy = false)
        gate.setMedia(emergencyActive = false, callBusy = false, mediaConnecting = true)
        assertEquals("media_connecting", gate.current().installBlockReason())
    }
}
