package com.sysalix.app.media.audio

import kotlin.math.ceil

/**
 * Media side-effects when an incoming call has been answered: the call stream is raised
 * to at least a 60% floor.
 */
object CallAnswerMediaActivation {
    const val MIN_VOLUME_PERCENT = 60

    fun minVolumeLevel(maxVolume: Int): Int {
        if (maxVolume <= 0) return 0
        // Rounds up: max 7 gives ceil(4.2) = 5, and never above max.
        return ceil(maxVolume * 0.6)
            .toInt()
            .coerceIn(0, maxVolume)
    }

    fun effectiveVolume(currentVolume: Int, maxVolume: Int): Int {
        val safeCurrent = currentVolume.coerceAtLeast(0)
        // Only ever raises the level. A negative current level counts as 0.
        return maxOf(safeCurrent, minVolumeLevel(maxVolume)).coerceIn(0, maxVolume.coerceAtLeast(0))
    }
}
