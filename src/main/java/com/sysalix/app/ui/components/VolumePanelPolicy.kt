package com.sysalix.app.ui.components

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** Policy for the floating vertical volume panel. */
object VolumePanelPolicy {
    const val ORIENTATION_VERTICAL: String = "vertical"

    /** Fraction of the track that should be filled for [volume] given [maxVolume]. */
    fun fillFraction(volume: Int, maxVolume: Int): Float {
        // A floor of 1 avoids division by zero. For example, volume 7 of max 15 gives about 0.467.
        val max = maxVolume.coerceAtLeast(1)
        val v = volume.coerceIn(0, max)
        return (v.toFloat() / max).coerceIn(0f, 1f)
    }

    /**
     * Maps a drag fraction (0f..1f) to a device volume step.
     * Values are clamped so 0f is 0 and 1f is [maxVolume].
     */
    fun volumeFromFraction(fraction: Float, maxVolume: Int): Int {
        val max = maxVolume.coerceAtLeast(0)
        if (max == 0) return 0
        val clamped = fraction.coerceIn(0f, 1f)
        // toInt truncates, so 0.5 of 15 gives step 7. Only a fraction of 1f reaches the maximum.
        return (clamped * max).toInt().coerceIn(0, max)
    }

    /** Toggle helper for expand/collapse. */
    fun nextExpanded(currentlyExpanded: Boolean): Boolean = !currentlyExpanded

    /** Outside-tap dismiss is allowed for the floating panel. */
    fun shouldDismissOnOutsideTap(): Boolean = true
}
