package com.sysalix.app.ui.components

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * A negative maximum forces every value to 0. For example, coerceVolume(5, -3) is 0.
 */
object VolumeStreamPolicy {
    const val COMMUNICATION_STREAM: Int = 0

    /** Clamps [value] to 0..[maxVolume], treating a negative maximum as 0. */
    fun coerceVolume(value: Int, maxVolume: Int): Int =
        value.coerceIn(0, maxVolume.coerceAtLeast(0))
}
