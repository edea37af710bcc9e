/*
 * Sorts status banner strings into persistent ones, which stay up, and transient ones, which a
 * caller may clear after AUTO_DISMISS_MS (12 seconds). A banner is classified only by matching its
 * exact text.
 */
package com.sysalix.app.ui.components

import com.sysalix.app.kiosk.KioskStatusUi

object StatusBannerPolicy {
    const val AUTO_DISMISS_MS = 12_000L

    /** Banners that are never auto-dismissed. */
    fun isPersistent(banner: String?): Boolean {
        // Null or blank text is never persistent. The emergency banner matches by prefix, and the
        // others need an exact match.
        if (banner.isNullOrBlank())
            return false
        return banner.startsWith("LIVE — Emergency") ||
            banner == "Calling…" ||
            banner == "Calling Host…" ||
            banner ==
            "Device Owner is not active on this tablet. Re-enrolment does not restore Device Owner."
    }

    /**
     * A null or blank banner counts as neither transient nor persistent.
     */
    fun isTransient(banner: String?): Boolean = !banner.isNullOrBlank() && !isPersistent(banner)

    /** The banner to show, as filtered by [KioskStatusUi.visibleBanner]. */
    fun visible(
        banner: String?,
        lockTaskActive: Boolean,
        advancedUnlocked: Boolean,
    ): String? =
        KioskStatusUi.visibleBanner(
            banner,
            lockTaskActive,
            advancedUnlocked,
            "Advanced settings unlocked",
        )

    /**
     * This is true only if the banner the timer was scheduled for is still the one showing and is
     * transient. For example, with current and scheduled both "Saved" it returns true, but with
     * "Saved" against "Calling…" it returns false.
     */
    fun shouldExpire(
        currentBanner: String?,
        scheduledBanner: String?,
    ): Boolean = currentBanner != null && currentBanner == scheduledBanner && isTransient(currentBanner)
}
