/*
 * Keeps the running app's own APK up to date. applyOffer stores the newest offer and launches
 * tick. Under a mutex, tick runs evaluateLocked through a fixed chain: installed-version lookup,
 * policy gates, download and hash verification, a safety check and finally an install request.
 * Every step writes an AppUpdateReport through persist, which updates a StateFlow and
 * SharedPreferences so loadReport can restore it after a restart. onInstallResult records the
 * session's outcome under the same mutex, and the stored verified hash lets an APK already on disk
 * be reused instead of fetched again.
 */
package com.sysalix.app.update

import android.content.Context
import android.os.Build
import android.os.StatFs
import android.util.Log
import com.sysalix.app.kiosk.KioskPolicyManager
import java.io.File
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient

/**
 * Automatic APK lifecycle coordinator for the package that is currently running.
 */
class AppUpdateCoordinator internal constructor(
    private val appContext: Context,
    downloadClient: OkHttpClient,
    private val kioskPolicy: KioskPolicyManager,
    private val backendBaseUrl: () -> String,
    private val downloader: ApkDownloader = ApkDownloader(downloadClient),
    private val verifier: ApkVerifier = ApkVerifier(appContext.packageManager, appContext.packageName),
    private val installer: AppUpdateInstaller = AppUpdateInstaller(appContext),
    val safety: UpdateSafetyGate = UpdateSafetyGate(),
) {
    companion object {
        private const val TAG = "SysaLixUpdate"
        private const val PREFS = "sysalix_apk_update"
        private const val DIR = "apk-updates"
        private const val KEY_STATE = "state"
        private const val KEY_AVAILABLE = "available"
        private const val KEY_ATTEMPT = "attempt"
        private const val KEY_ERROR = "error"
        private const val KEY_VERIFIED_SHA = "verified_sha"
        /**
         * Headroom required beyond the declared APK size: a 40 MiB release needs at least 48 MiB
         * free.
         */
        private const val MIN_FREE_BYTES = 8L * 1024L * 1024L

        /**
         * Builds a new client from base's configuration, with a five-minute read timeout for long
         * transfers; base itself is left as it was.
         */
        fun downloadClient(base: OkHttpClient): OkHttpClient = base.newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.MINUTES)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later ticks still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serializes tick and onInstallResult so their report writes and file deletions never
     * interleave.
     */
    private val mutex = Mutex()
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Must be declared after prefs, because loadReport reads prefs during construction.
     */
    private val _report = MutableStateFlow(loadReport())
    val report: StateFlow<AppUpdateReport> = _report.asStateFlow()

    /**
     * Volatile because applyOffer writes these from the caller's thread while tick reads them on
     * the IO dispatcher.
     */
    @Volatile private var latestOffer: AppUpdatePolicy.Offer? = null
    @Volatile private var loggedAvailableCode: Int? = null

    /**
     * Every call launches a tick, even when the offer is unchanged; extra ticks wait on the mutex
     * and re-evaluate the newest offer. A null offer makes the next tick reset the report to idle.
     */
    fun applyOffer(offer: AppUpdatePolicy.Offer?) {
        latestOffer = offer
        offer?.release?.let { release ->
            if (loggedAvailableCode != release.versionCode) {
                loggedAvailableCode = release.versionCode
                Log.i(TAG, "update available version=${release.versionName} code=${release.versionCode} " +
                    "policy=${offer.policy} installWhenSafe=${offer.installWhenSafe}")
            }
        }
        scope.launch { tick() }
    }

    /** Records the outcome reported for an install session. */
    fun onInstallResult(success: Boolean, error: String, pendingUserAction: Boolean = false) {
        // Runs asynchronously and takes the same lock as tick, so an outcome cannot be overwritten
        // mid-evaluation.
        scope.launch {
            mutex.withLock {
                if (success) {
                    Log.i(TAG, "install committed result=success")
                    // Success starts a fresh report and keeps only availableVersion; the
                    // downloaded APK and its stored hash are then discarded.
                    persist(AppUpdateReport(state = "idle",
                        availableVersion = _report.value.availableVersion,
                        lastAttemptIso = Instant.now().toString(),
                        lastError = ""))
                    deleteUpdateFiles()
                } else {
                    // A session waiting on the user is recorded as deferred rather than failed; a
                    // blank error becomes "install failed", cut to 200 characters.
                    val state = if (pendingUserAction) "deferred" else "failed"
                    Log.w(TAG, "install result state=$state error=$error")
                    persist(_report.value.copy(
                        state = state,
                        lastAttemptIso = Instant.now().toString(),
                        lastError = error.ifBlank { "install failed" }.take(200),
                    ))
                }
            }
        }
    }

    /**
     * Runs on the caller's thread without the mutex; a failure is only logged.
     */
    fun abandonOpenInstallSessions() {
        runCatching { installer.abandonOpenSessions() }
            .onFailure { Log.w(TAG, "abandon sessions failed", it) }
    }

    /**
     * Any exception thrown by evaluateLocked, including download and verification failures,
     * becomes a failed report whose message is cut to 200 characters.
     */
    suspend fun tick() {
        mutex.withLock {
            runCatching { evaluateLocked() }.onFailure {
                Log.w(TAG, "OTA tick failed: ${it.message}")
                persist(_report.value.copy(
                    state = "failed",
                    lastAttemptIso = Instant.now().toString(),
                    lastError = (it.message ?: "update failed").take(200),
                ))
            }
        }
    }

    /**
     * Gates are checked in order, and each early return persists a report and does no download.
     * Only an offer that passes all of them reaches downloadAndVerify and the install.
     */
    private fun evaluateLocked() {
        val offer = latestOffer
        val release = offer?.release
        // If the installed app cannot be read, the report drops to idle with no error and keeps
        // its other fields.
        val installed = runCatching { verifier.installedApp() }.getOrElse {
            persist(_report.value.copy(state = "idle", lastError = ""))
            return
        }
        if (offer == null || release == null) {
            persist(AppUpdateReport(state = "idle"))
            return
        }
        // Already current: other APK files in the update directory are deleted, but this version's
        // file is kept.
        if (AppUpdatePolicy.isCurrent(installed.versionCode, release.versionCode)) {
            persist(AppUpdateReport(state = "idle", availableVersion = release.versionName))
            deleteStaleFiles(release.versionName)
            return
        }
        if (!AppUpdatePolicy.shouldDownload(offer, installed.versionCode, installed.packageName)) {
            // Only a package-name difference is reported as an error; other refusals leave
            // lastError blank.
            val error = if (release.packageName != installed.packageName) "package name mismatch" else ""
            persist(AppUpdateReport(state = "idle", availableVersion = release.versionName, lastError = error))
            return
        }
        // Checked before downloading, so a device that cannot install silently never fetches the
        // APK.
        if (!AppUpdatePolicy.canSilentInstall(kioskPolicy.isDeviceOwner())) {
            persist(AppUpdateReport(state = "idle", availableVersion = release.versionName))
            return
        }

        // A previous failure's message stays visible while the retry runs; otherwise the error is
        // cleared.
        persist(_report.value.copy(
            availableVersion = release.versionName,
            lastError = if (_report.value.state == "failed") _report.value.lastError else ""))
        val apk = downloadAndVerify(release, installed)

        val safeness = safety.current()
        val unsafeReason = safeness.installBlockReason()
        // Device ownership is read again after the download, and that fresh value drives both
        // logging and the install decision.
        val deviceOwner = kioskPolicy.isDeviceOwner()
        // This branch only logs; the decision is made by shouldInstall below.
        if (unsafeReason != null || !AppUpdatePolicy.canSilentInstall(deviceOwner)) {
            Log.i(TAG, "unsafe reason=${unsafeReason ?: "not_device_owner"} " +
                "installWhenSafe=${offer.installWhenSafe} deviceOwner=$deviceOwner " +
                "mediaConnecting=${safeness.mediaConnecting}")
        } else {
            Log.i(TAG, "safe installWhenSafe=${offer.installWhenSafe} deviceOwner=$deviceOwner " +
                "mediaConnecting=${safeness.mediaConnecting}")
        }
        if (!AppUpdatePolicy.shouldInstall(offer, deviceOwner, safeness)) {
            // Precedence: the safety gate's block reason, then installWhenSafe being false, then
            // missing device ownership, else a generic "deferred".
            val reason = unsafeReason ?: when {
                !offer.installWhenSafe -> "install_when_safe_false"
                !deviceOwner -> "not_device_owner"
                else -> "deferred"
            }
            persist(_report.value.copy(state = "deferred", availableVersion = release.versionName,
                lastError = reason.take(200)))
            return
        }

        Log.i(TAG, "install attempt package=${installed.packageName} installedCode=${installed.versionCode} " +
            "targetCode=${release.versionCode} deviceOwner=$deviceOwner " +
            "lockTaskPermitted=${kioskPolicy.isLockTaskPermitted()} lockTaskActive=${kioskPolicy.isLockTaskActive()} " +
            "userActionNotRequired=${AppUpdateInstallOutcome.requireUserActionNotRequiredSupported(
                Build.VERSION.SDK_INT)}")
        // The state is set to installing before the request; the final state arrives later through
        // onInstallResult.
        persist(_report.value.copy(state = "installing", availableVersion = release.versionName,
            lastAttemptIso = Instant.now().toString(), lastError = ""))
        Log.i(TAG, "install committed version=${release.versionName}")
        installer.install(apk, installed.packageName, deviceOwner, installed.versionCode,
            release.versionCode, kioskPolicy.isLockTaskPermitted(), kioskPolicy.isLockTaskActive())
    }

    private fun downloadAndVerify(
        release: AppUpdatePolicy.Release,
        installed: AppUpdatePolicy.InstalledApp,
    ): File {
        // The URL is checked first, so even a cached file is never reused for an offer with an
        // untrusted URL.
        check(AppUpdatePolicy.isTrustedApkUrl(release.downloadUrl, backendBaseUrl(), release.versionName)) {
            "untrusted APK URL"
        }
        val target = apkFile(release.versionName)
        val expected = prefs.getString(KEY_VERIFIED_SHA, null)
        // Reuse depends on the stored hash matching the release checksum; this path does not hash
        // the file again.
        if (target.isFile && expected != null && AppUpdatePolicy.checksumMatches(expected, release.sha256)) {
            persist(_report.value.copy(state = "verified", availableVersion = release.versionName))
            Log.i(TAG, "download verified version=${release.versionName}")
            return target
        }

        // availableBytes returns -1 when StatFs fails, and -1 falls outside the range below, so
        // the storage check is skipped.
        val free = availableBytes(target)
        val downloadSize = release.fileSize
        // Skipped when the size is unknown or not positive. Example: 40 MiB size with 45 MiB free
        // gives 45 < 48, so this throws.
        if (downloadSize != null && downloadSize > 0 && free in 0 until (downloadSize + MIN_FREE_BYTES)) {
            throw IllegalStateException("insufficient storage")
        }
        persist(_report.value.copy(state = "downloading", availableVersion = release.versionName,
            lastAttemptIso = Instant.now().toString()))
        // Passes both the previously stored hash and the release hash along with the declared
        // size.
        val downloaded = downloader.download(release.downloadUrl, target, release.fileSize, expected, release.sha256)
        val downloadedHash = ApkDownloader.sha256Hex(downloaded)
        val verified = verifier.downloadedApk(downloaded, downloadedHash)
        // A non-null reason rejects the APK; the file and stored hash are removed so the next tick
        // starts over.
        AppUpdatePolicy.verifyDownloaded(verified, release, installed)?.let { reason ->
            downloaded.delete()
            prefs.edit().remove(KEY_VERIFIED_SHA).apply()
            throw IllegalStateException(reason)
        }
        // The stored hash is what lets the reuse check above skip a later download.
        prefs.edit().putString(KEY_VERIFIED_SHA, downloadedHash).apply()
        persist(_report.value.copy(state = "verified", availableVersion = release.versionName,
            lastAttemptIso = Instant.now().toString(), lastError = ""))
        Log.i(TAG, "download verified version=${release.versionName}")
        return downloaded
    }

    /**
     * The StateFlow updates at once, while the preferences write is asynchronous through apply. A
     * null lastAttemptIso is stored as an empty string, and loadReport turns blank back into null.
     */
    private fun persist(report: AppUpdateReport) {
        _report.value = report
        prefs.edit()
            .putString(KEY_STATE, report.state)
            .putString(KEY_AVAILABLE, report.availableVersion)
            .putString(KEY_ATTEMPT, report.lastAttemptIso ?: "")
            .putString(KEY_ERROR, report.lastError)
            .apply()
    }

    private fun loadReport() = AppUpdateReport(
        state = prefs.getString(KEY_STATE, "idle") ?: "idle",
        availableVersion = prefs.getString(KEY_AVAILABLE, "") ?: "",
        lastAttemptIso = prefs.getString(KEY_ATTEMPT, null)?.takeIf { it.isNotBlank() },
        lastError = prefs.getString(KEY_ERROR, "") ?: "",
    )

    /**
     * Each version gets its own file name inside the non-backed-up files directory.
     */
    private fun apkFile(versionName: String) = File(File(appContext.noBackupFilesDir, DIR),
        "SysaLix-$versionName.apk")

    /**
     * Removes every update file and the stored hash, so no later tick can reuse a file.
     */
    private fun deleteUpdateFiles() {
        File(appContext.noBackupFilesDir, DIR).deleteRecursively()
        prefs.edit().remove(KEY_VERIFIED_SHA).apply()
    }

    private fun deleteStaleFiles(keepVersion: String) {
        val dir = File(appContext.noBackupFilesDir, DIR)
        // listFiles returns null when the directory does not exist, which makes this a no-op.
        dir.listFiles()?.forEach { if (it.name != "SysaLix-$keepVersion.apk") it.delete() }
    }

    /**
     * -1 means unknown; the parent directory is probed because the target file may not exist yet.
     */
    private fun availableBytes(target: File): Long = runCatching {
        val probe = target.parentFile ?: appContext.noBackupFilesDir
        StatFs(probe.absolutePath).availableBytes
    }.getOrDefault(-1L)
}
