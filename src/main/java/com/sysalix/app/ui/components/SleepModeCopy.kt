/*
 * Holds the user-facing label for sleep mode.
 */
package com.sysalix.app.ui.components

object SleepModeCopy {
    const val LABEL = "Sleep Mode"
}
