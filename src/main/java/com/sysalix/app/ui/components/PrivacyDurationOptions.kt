/*
 * Lists every PrivacyDurationChoice as a menu option, with a display label for each.
 */
package com.sysalix.app.ui.components

/** Fixed privacy duration presets and their labels. */
object PrivacyDurationOptions {

    /**
     * This follows enum declaration order, so reordering PrivacyDurationChoice reorders the menu.
     */
    val all: List<PrivacyDurationChoice> = PrivacyDurationChoice.entries

    fun label(choice: PrivacyDurationChoice): String =
        when (choice) {
            PrivacyDurationChoice.On -> "On"
            PrivacyDurationChoice.Off5 -> "5 min"
            PrivacyDurationChoice.Off10 -> "10 min"
            PrivacyDurationChoice.Off30 -> "30 min"
            PrivacyDurationChoice.Off -> "Off"
        }
}
