package com.sysalix.app.ui.components

/**
 * Pure layout rules for the Call Dock controls.
 * No Compose dependencies — unit-testable on the JVM.
 */
object DockControlLayout {

    enum class Control {
        Call,
        Volume,
        Pause,
        Audio,
        Camera,
    }

    /**
     * This when has no else branch, so a new Control will not compile until it is given a kind
     * here.
     */
    fun controlKindFor(control: Control): SysaLixControlKind = when (control) {
        Control.Call -> SysaLixControlKind.Call
        Control.Volume -> SysaLixControlKind.Volume
        Control.Pause -> SysaLixControlKind.Pause
        Control.Audio -> SysaLixControlKind.Audio
        Control.Camera -> SysaLixControlKind.Camera
    }

    /** Left → right on one row (Call is leftmost). */
    val normalOrder: List<Control> = listOf(
        Control.Call,
        Control.Volume,
        Control.Pause,
        Control.Audio,
        Control.Camera,
    )

    /** Pause is a 2-state toggle: it shows "Unpause" while paused. */
    fun pauseBecomesUnpauseWhenPaused(): Boolean = true

    /** The pause overlay does not include an Unpause control. */
    fun pauseOverlayIncludesUnpause(): Boolean = false

    fun onOffLabel(enabled: Boolean): String = if (enabled) "On" else "Off"

    /** A pending timed confirmation wins over the requested intent until it expires. */
    fun mediaIsOn(intentEnabled: Boolean, remainingSeconds: Int?): Boolean =
        intentEnabled && remainingSeconds == null

    /** Toggle buttons always show mirrored On/Off state, never action wording. */
    fun mediaOnOffLabel(intentEnabled: Boolean, remainingSeconds: Int?): String =
        onOffLabel(mediaIsOn(intentEnabled, remainingSeconds))

    /** Two-line status text fits only when icon + both lines fit inside the padded button height. */
    fun ordinaryControlFitsTwoLineStatus(
        visualHeightDp: Int = 58,
        verticalPaddingDp: Int = 4,
        iconDp: Int = 20,
        primaryLineHeightDp: Int = 13,
        secondaryLineHeightDp: Int = 12,
    ): Boolean =
        iconDp + primaryLineHeightDp + secondaryLineHeightDp <= visualHeightDp - verticalPaddingDp * 2

    /** Volume copy is percentage-based, never raw 0...max. */
    fun volumePercentLabel(volume: Int, maxVolume: Int): String {
        // Raising max to at least 1 avoids dividing by zero when maxVolume is 0 or negative.
        val max = maxVolume.coerceAtLeast(1)
        val clamped = volume.coerceIn(0, max)
        // The fraction is truncated, not rounded: volume 7 of 15 gives 46.66… and so "46%". An
        // out-of-range volume of 20 is clamped to 15, giving "100%".
        val percent = (clamped * 100f / max).toInt()
        return "$percent%"
    }

    /**
     * While a call is pending, the same button shows "Stop Call".
     */
    fun callPrimaryLabel(pending: Boolean): String =
        if (pending) "Stop Call" else "Call"

    /** Visible dock Call button target: the display name when not blank, otherwise empty. */
    fun callTargetLabel(memberDisplayName: String?): String =
        memberDisplayName?.takeIf { it.isNotBlank() }.orEmpty()
}
