/*
 * Holds the app's design tokens in one object: colors, spacing, corner radii, control sizes and
 * prebuilt shapes. Many values are aliases that read top-level colors from Color.kt or other
 * tokens in this object, so an edit to one source value flows to every alias that points at it.
 * Each alias must stay below the value it reads.
 */
package com.sysalix.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Sysalix color, spacing, radius and size tokens.
 */
object HvTokens {

    // ---- Core palette ----
    val canvas = hvVoid
    /**
     * Core palette entries hold no literals of their own; they take their values from the hv*
     * colors, so a change to those colors recolors these tokens too.
     */
    val surface = hvInk
    val panel = hvPanel
    val stroke = hvStroke
    val mist = hvMist                     // secondary text / inactive labels
    val foam = hvFoam                     // primary text / icon color

    // ---- Dock button fills ----
    val dockSurface = Color(0xF20A1018)   // 95% canvas
    /**
     * Camera fill feeds the alias chain below. dockOnFill reads it, dockOffFill reads dockOnFill
     * and dockActiveFill reads dockOffFill, so on, off and active all render in this one color.
     */
    val dockCameraFill = Color(0xFF2A6FA8)
    val dockAudioFill = Color(0xFF2F8A6A)
    val dockCallFill = Color(0xFFC98A2E)
    val dockPauseFill = Color(0xFFB85C5C)
    val dockVolumeFill = Color(0xFF5A6B8C)
    val dockNeutralFill = Color(0xFF3A4658)

    // ---- Semantic aliases ----
    val dockOnFill = dockCameraFill
    /**
     * To give the off state a color of its own, replace this alias with a literal. Editing
     * dockCameraFill would move on, off and active together.
     */
    val dockOffFill = dockOnFill
    val dockActiveFill = dockOffFill
    val dockIdleFill = dockNeutralFill
    // Strokes are transparent.
    val dockIdleStroke = Color(0x00000000)
    /**
     * Alpha 0x00 makes these strokes fully transparent, so any border drawn with them is
     * invisible.
     */
    val dockActiveStroke = Color(0x00000000)
    val dockOffStroke = Color(0x00000000)

    // ---- Dock chrome ----
    val dockHairline = Color(0x14FFFFFF)    // top hairline on the dock
    val dockPopover = Color(0xF20C121A)
    val dockPopoverStroke = Color(0x00000000)
    val dockOptionFill = Color(0x14FFFFFF)
    val dockOptionSelected = Color(0xFF2A6FA8)
    val dockOptionAccent = dockOptionSelected

    // ---- Emergency call button ----
    val emergencyFill = Color(0xFFB33A3A)
    val emergencyStroke = Color(0x00000000)
    val emergencyLiveFill = Color(0xFFC24545)
    val emergencyLiveStroke = Color(0x00000000)

    // ---- Banner ----
    val emergencyBannerFill = Color(0xE0B33A3A)
    val emergencyBannerPulse = Color(0x88C24545)  // halo glow behind the icon

    // ---- Volume popover ----
    val volumeTrackRemainder = Color(0xFF3A4656)
    val volumeTrackFill = Color(0xFFE8EEF4)        // filled portion
    val volumeThumb = Color(0xFFF4F7FA)             // draggable thumb
    val volumePanel = Color(0xF20C121A)

    // ---- Video-state overlays (camera-off / paused / audio-chip) ----
    val pauseGradientTop = hvVoid
    val pauseGradientMid = Color(0xFF0C1520)
    val pausePanel = Color(0xE0101824)
    val cameraOffMid = Color(0xFF0E1826)
    val cameraOffDeep = Color(0xFF0A121C)
    val audioOffChip = Color(0xE00C1218)

    // ---- Settings drawer ----
    val settingsDrawer = Color(0xF50C1218)
    val settingsRow = Color(0xFF161E28)
    /**
     * Alpha 0x1A is about 10% white, a faint line over the drawer.
     */
    val settingsDivider = Color(0x1AFFFFFF)

    // ---- Tile chrome ----
    val tileScrim = Color(0x99080C12)
    /**
     * Alpha 0x99 is 60%, so content under the scrim stays partly visible.
     */
    val emptySlot = Color(0xFF0E151E)

    // ---- Spacing ----
    val spaceXs = 4.dp
    val spaceSm = 8.dp
    val spaceMd = 12.dp
    val spaceLg = 16.dp
    val spaceXl = 24.dp
    val space2xl = 32.dp
    val dockEmergencyGap = 36.dp

    // ---- Radius ----
    val radiusControl = 12.dp
    val radiusDock = 16.dp
    val radiusSheet = 16.dp
    val radiusChip = 12.dp
    val radiusPanel = 14.dp
    val radiusPopover = 14.dp
    val radiusOption = 10.dp
    val radiusDrawer = 0.dp
    val radiusVolumeTrack = 8.dp

    // ---- Control buttons ----
    val controlVisualWidth = 56.dp
    val controlVisualHeight = 58.dp
    val controlTouchMin = 72.dp
    val pauseVisualWidth = 84.dp
    val pauseVisualHeight = 84.dp
    val dockPaddingV = 6.dp
    /**
     * Height is derived rather than fixed: 6dp × 2 + 58dp = 70dp. Changing dockPaddingV or
     * controlVisualHeight resizes the dock bar.
     */
    val dockBarHeight = dockPaddingV * 2 + controlVisualHeight
    val controlMinWidth = controlVisualWidth
    val controlMinHeight = controlVisualHeight
    val pauseControlMinWidth = pauseVisualWidth
    val pauseControlMinHeight = pauseVisualHeight
    val controlIcon = 20.dp                    // Icon glyph size inside buttons.

    // ---- Dock ----
    val dockPaddingH = 14.dp
    val dockGap = 14.dp

    // ---- Volume popover ----
    val popoverMinWidth = 160.dp
    val popoverOptionMinHeight = 50.dp
    val volumeTrackWidth = 28.dp
    val volumeTrackHeight = 168.dp
    val volumePanelPadding = 12.dp

    // ---- Overlays ----
    val pauseAdjustMin = 96.dp
    /**
     * Resolves to 96dp through pauseAdjustMin. It is not pauseControlMinHeight, which is 84dp.
     */
    val pauseControlMin = pauseAdjustMin
    val audioOffIcon = 40.dp
    val focusLabelPaddingH = 18.dp
    val focusLabelPaddingV = 16.dp
    /** Alias of [controlMinWidth]. */
    val controlMin = controlMinWidth
    /** Alias of [volumeTrackHeight]. */
    val volumeSliderWidth = volumeTrackHeight

    // ---- Precomputed shapes ----
    val controlShape = RoundedCornerShape(radiusControl)
    /**
     * Each shape is built once, when the object is first initialized, from its radius token and
     * then shared by every caller.
     */
    val dockShape = RoundedCornerShape(radiusDock)
    val chipShape = RoundedCornerShape(radiusChip)
    val panelShape = RoundedCornerShape(radiusPanel)
    val popoverShape = RoundedCornerShape(radiusPopover)
    val optionShape = RoundedCornerShape(radiusOption)
    val volumeTrackShape = RoundedCornerShape(radiusVolumeTrack)
}
