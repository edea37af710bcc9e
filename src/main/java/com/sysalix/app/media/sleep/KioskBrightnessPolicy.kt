package com.sysalix.app.media.sleep

/**
 * Single source of truth for the two brightness levels (maximum and sleep).
 *
 * [SLEEP_WINDOW_BRIGHTNESS] is non-zero on purpose so the panel stays lit while sleeping.
 */
object KioskBrightnessPolicy {
    /**
     * The sleep system level is 255 * 0.3 = 76.5, truncated to 76 and never allowed below 1. The
     * awake level is 255.
     */
    enum class Target { MAXIMUM, SLEEP }

    /** Brightness mode value meaning "manual" (0 = SCREEN_BRIGHTNESS_MODE_MANUAL). */
    const val MANUAL_BRIGHTNESS_MODE = 0

    /** Maximum window brightness. */
    const val MAXIMUM_WINDOW_BRIGHTNESS = 1.0f

    /** Sleep window brightness (30%, matching a `screen_brightness` of 76/255). */
    const val SLEEP_WINDOW_BRIGHTNESS = 0.3f

    /** Maximum system brightness (`screen_brightness` = 255). */
    const val MAXIMUM_SYSTEM_BRIGHTNESS = 255

    fun target(sleeping: Boolean): Target = if (sleeping) Target.SLEEP else Target.MAXIMUM

    /** The Settings.System `screen_brightness` (0–255) to hold for [sleeping]. */
    fun systemBrightness(sleeping: Boolean): Int =
        if (sleeping) maxOf(1, (MAXIMUM_SYSTEM_BRIGHTNESS * SLEEP_WINDOW_BRIGHTNESS).toInt()) else MAXIMUM_SYSTEM_BRIGHTNESS

    /** The per-window `screenBrightness` (0–1) to hold for [sleeping]. */
    fun windowBrightness(sleeping: Boolean): Float =
        if (sleeping) SLEEP_WINDOW_BRIGHTNESS else MAXIMUM_WINDOW_BRIGHTNESS

    /** True when the raw `screen_brightness` differs from the expected level. */
    fun needsSystemRestore(currentBrightness: Int, sleeping: Boolean): Boolean =
        currentBrightness != systemBrightness(sleeping)

    /**
     * True when the per-window `screenBrightness` already holds the target. A negative value
     * (follow-system) never matches; a small epsilon absorbs float round-trips.
     */
    fun windowMatchesTarget(currentWindowBrightness: Float, sleeping: Boolean): Boolean {
        val expected = windowBrightness(sleeping)
        // A negative value means follow-system, so it never matches. The 0.001 tolerance lets a
        // 0.3 read back with slight float error still count as a match.
        return currentWindowBrightness >= 0f && kotlin.math.abs(currentWindowBrightness - expected) < 0.001f
    }

    /** True when `screen_brightness_mode` is not manual. */
    fun needsManualModeRestore(currentMode: Int): Boolean =
        currentMode != MANUAL_BRIGHTNESS_MODE
}
