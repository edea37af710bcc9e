/*
 * Maps PackageInstaller status integers to the error text, report state and session decisions the
 * receiver and installer use. It has no state, and each function depends only on its arguments.
 */
package com.sysalix.app.update

/**
 * Pure policy for interpreting PackageInstaller.EXTRA_STATUS values.
 *
 * No Android Context, no PackageInstaller, no Intent — callable from a plain JVM unit test.
 * Aligned with PackageInstaller.STATUS_SUCCESS (0) and STATUS_PENDING_USER_ACTION (-1).
 */
internal object AppUpdateInstallOutcome {
    const val PENDING_USER_ACTION = "pending_user_action"

    /**
     * True for PackageInstaller.STATUS_PENDING_USER_ACTION. No confirmation [Intent] is ever
     * launched for it; it is reported as a failure.
     */
    fun isPendingUserAction(status: Int): Boolean = status == -1

    /**
     * Pending action outranks any message; otherwise a non-blank message is cut to 200 characters,
     * and a blank one gives for example "install failed (7)".
     */
    fun reportError(status: Int, statusMessage: String): String =
        when {
            isPendingUserAction(status) -> PENDING_USER_ACTION
            statusMessage.isNotBlank() -> statusMessage.take(200)
            else -> "install failed ($status)"
        }

    /**
     * -1 gives "deferred", 0 gives "idle", and every other code gives "failed".
     */
    fun reportState(status: Int): String =
        when {
            isPendingUserAction(status) -> "deferred"
            status == 0 -> "idle"
            else -> "failed"
        }

    /**
     * True for every status except success, pending user action included.
     */
    fun shouldAbandonSession(status: Int): Boolean = status != 0

    /**
     * Returns false for every status, so the argument is never read.
     */
    fun shouldLaunchConfirmationIntent(status: Int): Boolean = false

    /**
     * requireUserAction must stay false on Android 12+ (SDK 31). Older platforms ignore it;
     * we still never request confirmation UI from the receiver.
     */
    fun requireUserActionNotRequiredSupported(sdkInt: Int): Boolean = sdkInt >= 31
}
