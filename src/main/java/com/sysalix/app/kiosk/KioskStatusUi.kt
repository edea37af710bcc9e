package com.sysalix.app.kiosk

/** Pure helpers for kiosk transition banners. */
object KioskStatusUi {
    const val EXITED = "Exited kiosk mode"
    const val ENTERED = "Entered kiosk mode"
    const val EXIT_FAILED = "Could not exit kiosk mode"
    const val ENTER_FAILED = "Could not enter kiosk mode"
    const val NO_ACTIVITY = "Could not change kiosk mode"
    const val DEVICE_OWNER_MISSING =
        "Device Owner is not active on this tablet. Re-enrolment does not restore Device Owner."

    /** Kiosk transition copy that may persist when the polled banner is empty. */
    val persistable: Set<String> =
        setOf(
            EXITED,
            ENTERED,
            EXIT_FAILED,
            ENTER_FAILED,
            NO_ACTIVITY,
            DEVICE_OWNER_MISSING,
        )

    /**
     * The message is passed through unchanged. Kind and success do not affect the banner text.
     */
    fun bannerFor(result: KioskTransitionResult): String = result.message

    /**
     * Banner to show. Kiosk-state contradictions hide banner even if text failed to clear.
     */
    fun visibleBanner(
        banner: String?,
        lockTaskActive: Boolean,
        advancedUnlocked: Boolean = true,
        unlockedBanner: String = "Advanced settings unlocked",
    ): String? =
        when {
            // Empty or whitespace-only text, which a poll can return unchanged, is treated as no
            // banner.
            banner.isNullOrBlank() -> null
            // EXITED while still locked, or ENTERED while not locked, contradicts the observed state
            banner == EXITED && lockTaskActive -> null
            banner == ENTERED && !lockTaskActive -> null
            // The unlocked notice disappears once advanced settings relock. The default of true
            // keeps it for callers that don't track that state.
            banner == unlockedBanner && !advancedUnlocked -> null
            else -> banner
        }

    /**
     * [pollBanner] — freshly polled banner (nullable)
     * [currentBanner] — prior banner value kept locally
     */
    fun retainWhenPollEmpty(
        pollBanner: String?,
        currentBanner: String?,
    ): String? =
        when {
            // Any non-null poll wins, even an empty string. visibleBanner later turns an empty
            // string into no banner.
            pollBanner != null -> pollBanner
            // Kept even though it is not in persistable, so the unlock notice survives empty
            // polls.
            currentBanner == "Advanced settings unlocked" -> currentBanner
            // A null or non-transition current banner is dropped when the poll is empty.
            currentBanner !in persistable -> null
            else -> currentBanner
        }

    /**
     * Transition success must include observed LockTask + maintenance — not exec success alone.
     */
    fun enterSucceeded(
        lockTaskActive: Boolean,
        maintenanceActive: Boolean,
    ): Boolean = lockTaskActive && !maintenanceActive

    /**
     * Exit is judged only by LockTask being off. Maintenance state does not matter here.
     */
    fun exitSucceeded(lockTaskActive: Boolean): Boolean = !lockTaskActive
}
