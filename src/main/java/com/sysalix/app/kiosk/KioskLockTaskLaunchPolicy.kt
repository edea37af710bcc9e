/*
 * Decides from package names alone what may start during lock task. While lock task is active,
 * only the app itself and the three settings or system UI packages pass. packagesForLaunch adds
 * such a companion to the allowlist only for a device owner, and packagesRestored returns just the
 * own package.
 */
package com.sysalix.app.kiosk

/**
 * Decides which packages may be launched, and allowlisted, while lock task is active.
 */
object KioskLockTaskLaunchPolicy {

    const val ANDROID_SETTINGS = "com.android.settings"
    const val SAMSUNG_SETTINGS = "com.samsung.android.settings"
    const val ANDROID_SYSTEMUI = "com.android.systemui"

    fun isTrustedCompanionPackage(packageName: String): Boolean =
        packageName == SAMSUNG_SETTINGS ||
            packageName == ANDROID_SETTINGS ||
            packageName == ANDROID_SYSTEMUI

    fun canLaunchWhileLockTask(
        ownPackage: String,
        resolvedPackage: String?,
        lockTaskActive: Boolean,
    ): Boolean {
        val target = resolvedPackage?.takeIf { it.isNotBlank() } ?: return false
        // Without lock task any non-blank package may launch; a null or blank package is refused
        // in either case.
        if (!lockTaskActive) return true
        if (target == ownPackage) return true
        return isTrustedCompanionPackage(target)
    }

    /** Companion packages are allowlisted temporarily only for a device owner in lock task. */
    fun shouldTemporarilyAllowlist(
        ownPackage: String,
        resolvedPackage: String?,
        lockTaskActive: Boolean,
        deviceOwner: Boolean,
    ): Boolean {
        if (!deviceOwner || !lockTaskActive) return false
        val target = resolvedPackage?.takeIf { it.isNotBlank() } ?: return false
        return target != ownPackage && isTrustedCompanionPackage(target)
    }

    fun packagesForLaunch(
        ownPackage: String,
        resolvedPackage: String?,
        lockTaskActive: Boolean,
        deviceOwner: Boolean,
    ): List<String> =
        if (shouldTemporarilyAllowlist(ownPackage, resolvedPackage, lockTaskActive, deviceOwner)) {
            // The !! cannot fail here, since shouldTemporarilyAllowlist returns true only for a
            // non-blank resolvedPackage.
            listOf(ownPackage, resolvedPackage!!)
        } else {
            listOf(ownPackage)
        }

    fun packagesRestored(ownPackage: String): List<String> = listOf(ownPackage)
}
