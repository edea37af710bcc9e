/*
 * Handles the install-status broadcast for sessions this updater commits. It reads status,
 * message, session id and any confirmation intent, then logs them. It abandons open sessions on
 * any non-success and forwards a single result to the app's updater.
 */
package com.sysalix.app.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import com.sysalix.app.SysaLixApp

/**
 * Receives PackageInstaller completion callbacks for updater-owned sessions.
 *
 * A pending user action is reported as a failed install with the
 * [AppUpdateInstallOutcome.PENDING_USER_ACTION] error; no confirmation intent is launched.
 */
class AppUpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Any other action, or a null intent, is ignored before anything is read.
        if (intent?.action != ACTION_INSTALL_STATUS) return
        // A missing status extra counts as STATUS_FAILURE, so it takes the generic failure branch.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
        val sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        // The confirmation intent is read only for the log line and is never started.
        val confirmIntent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            }
        Log.i(
            TAG,
            "install result status=$status sessionId=$sessionId " +
                "pendingUserAction=${AppUpdateInstallOutcome.isPendingUserAction(status)} " +
                "hasConfirmationIntent=${confirmIntent != null} " +
                "message=$message",
        )
        // If the application object or its updater can't be reached, the result is dropped after
        // logging and no session is abandoned.
        val updater =
            runCatching { SysaLixApp.get().appUpdater }
                .getOrNull() ?: return
        // Runs before onInstallResult, so leftover sessions are cleared before the updater sees
        // the failure.
        if (AppUpdateInstallOutcome.shouldAbandonSession(status)) {
            updater.abandonOpenInstallSessions()
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            updater.onInstallResult(true, "", pendingUserAction = false)
        } else if (AppUpdateInstallOutcome.isPendingUserAction(status)) {
            // Silent install must not prompt; treat as failure.
            updater.onInstallResult(
                false,
                AppUpdateInstallOutcome.PENDING_USER_ACTION,
                pendingUserAction = true,
            )
        } else {
            // Unknown codes fall back to the message or to "install failed (code)" from
            // reportError.
            updater.onInstallResult(
                false,
                AppUpdateInstallOutcome.reportError(status, message),
                pendingUserAction = false,
            )
        }
    }

    companion object {
        const val ACTION_INSTALL_STATUS = "com.sysalix.app.update.INSTALL_STATUS"
        private const val TAG = "SysaLixUpdate"
    }
}
