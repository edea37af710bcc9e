/*
 * Creates a PackageInstaller full-install session for the app package, streams the APK into it and
 * commits it. The commit carries a broadcast PendingIntent aimed at AppUpdateInstallReceiver,
 * which later reports the status. The last session id is kept for callers and cleared when
 * abandonOpenSessions tears down sessions.
 */
package com.sysalix.app.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import java.io.File

/** Owns PackageInstaller session mechanics. */
internal class AppUpdateInstaller(private val appContext: Context) {
    /**
     * Holds -1 when no session is tracked; it is written from install and abandonOpenSessions and
     * may be read from other threads.
     */
    @Volatile
    var lastSessionId: Int = -1
        private set

    /**
     * Only apk and packageName shape the session; the version codes and the device owner and
     * lock-task flags appear only in the log line.
     */
    fun install(
        apk: File,
        packageName: String,
        deviceOwner: Boolean,
        installedVersionCode: Long,
        targetVersionCode: Int,
        lockTaskPermitted: Boolean,
        lockTaskActive: Boolean,
    ): Int {
        val installer = appContext.packageManager.packageInstaller
        val sessionId = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(packageName)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Never ask PackageInstaller for confirmation UI.
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }
            },
        )
        // Stored before any write, so an exception while writing still leaves this id set for a
        // later abandon.
        lastSessionId = sessionId
        Log.i(TAG, "session create id=$sessionId package=$packageName callingPackage=${appContext.packageName} installedCode=$installedVersionCode targetCode=$targetVersionCode deviceOwner=$deviceOwner lockTaskPermitted=$lockTaskPermitted lockTaskActive=$lockTaskActive sdk=${Build.VERSION.SDK_INT} userActionNotRequired=${AppUpdateInstallOutcome.requireUserActionNotRequiredSupported(Build.VERSION.SDK_INT)}")
        // Writing, fsync and commit all happen while the session is open; commit must follow fsync
        // so the full APK is on disk before install starts.
        installer.openSession(sessionId).use { session ->
            session.openWrite("sysalix", 0, apk.length()).use { out ->
                apk.inputStream().use { input -> input.copyTo(out) }
                session.fsync(out)
            }
            val intent = Intent(appContext, AppUpdateInstallReceiver::class.java).apply {
                action = AppUpdateInstallReceiver.ACTION_INSTALL_STATUS
                `package` = appContext.packageName
            }
            // FLAG_MUTABLE lets the system add the status extras to the broadcast on SDK 31 and
            // later. The session id as request code gives each session its own PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes the extras on a reused code.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            session.commit(
                PendingIntent.getBroadcast(appContext, sessionId, intent, flags).intentSender,
            )
        }
        Log.i(TAG, "session commit id=$sessionId")
        return sessionId
    }

    /**
     * Matches sessions where this app is either the installer or the target package, across every
     * session the installer lists.
     */
    fun abandonOpenSessions() {
        val installer = appContext.packageManager.packageInstaller
        val ourPackage = appContext.packageName
        installer.allSessions
            .filter { session ->
                session.installerPackageName == ourPackage ||
                    session.appPackageName == ourPackage
            }
            .forEach { session ->
                Log.i(TAG, "session abandon id=${session.sessionId} app=${session.appPackageName}")
                // Each abandon is isolated, so one failing session doesn't stop the rest from
                // being abandoned.
                runCatching { installer.abandonSession(session.sessionId) }
                    .onFailure { Log.w(TAG, "session abandon failed id=${session.sessionId}", it) }
            }
        lastSessionId = -1
    }

    companion object {
        private const val TAG = "SysaLixUpdate"
    }
}
