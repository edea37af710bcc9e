package com.sysalix.app.ui.components

/**
 * Pure helpers for advanced-settings unlock UX.
 */
internal object AdvancedSettingsUnlockUi {
    const val UNLOCKED_BANNER = "Advanced settings unlocked"

    /**
     * Only the unlock banner is cleared on lock; any other banner stays.
     */
    fun bannerAfterLock(currentBanner: String?): String? =
        if (currentBanner == UNLOCKED_BANNER) null else currentBanner
}
