package com.sysalix.app.ui.components

/**
 * Menu policy for privacy duration choices; actions are delivered through the supplied callbacks.
 */
object PrivacyDurationMenuPolicy {

    fun options(): List<PrivacyDurationChoice> = PrivacyDurationOptions.all

    /** Menus dismiss on a tap outside. */
    fun shouldDismissOnOutsideTap(): Boolean = true

    /** Opening the camera or audio menu closes the other; opening an already open one closes it. */
    fun nextExclusiveMenus(
        openingCamera: Boolean,
        openingAudio: Boolean,
        currentlyCameraOpen: Boolean,
        currentlyAudioOpen: Boolean,
    ): Pair<Boolean, Boolean> =
        (openingCamera && !currentlyCameraOpen) to (openingAudio && !currentlyAudioOpen)

    /**
     * Which duration row is selected. [remainingSeconds] non-null means a timed disable is active;
     * [presetMinutes] picks the matching 5/10/30 row, else Off (indefinite).
     */
    fun selectedChoice(
        intentEnabled: Boolean,
        remainingSeconds: Int?,
        presetMinutes: Int?,
    ): PrivacyDurationChoice =
        if (remainingSeconds != null) {
            // Any other preset, including null, selects indefinite Off even while a timer runs.
            when (presetMinutes) {
                5 -> PrivacyDurationChoice.Off5
                10 -> PrivacyDurationChoice.Off10
                30 -> PrivacyDurationChoice.Off30
                else -> PrivacyDurationChoice.Off
            }
        } else {
            // With no timer running, the enabled flag alone decides between On and Off.
            if (intentEnabled) PrivacyDurationChoice.On else PrivacyDurationChoice.Off
        }

    /**
     * The minutes sent here (5, 10, 30) must match the presets selectedChoice maps back, or the
     * row won't reselect.
     */
    fun applyChoice(
        choice: PrivacyDurationChoice,
        onEnable: () -> Unit,
        onDisableForMinutes: (Int) -> Unit,
        onDisableIndefinitely: () -> Unit,
    ) {
        // The when is exhaustive over the enum, so a new choice won't compile until it is handled
        // here.
        when (choice) {
            PrivacyDurationChoice.On -> onEnable()
            PrivacyDurationChoice.Off5 -> onDisableForMinutes(5)
            PrivacyDurationChoice.Off10 -> onDisableForMinutes(10)
            PrivacyDurationChoice.Off30 -> onDisableForMinutes(30)
            PrivacyDurationChoice.Off -> onDisableIndefinitely()
        }
    }
}
