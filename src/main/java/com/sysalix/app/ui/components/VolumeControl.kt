/*
 * Renders a dock volume button that, while isExpanded is true, opens a popover above itself
 * holding a glyph and a vertical slider. VolumeControl owns the popup and its dismissal,
 * VerticalVolumePanel stacks the glyph over the slider, and VerticalVolumeSlider turns tap and
 * drag heights into step values through VolumePanelPolicy. No volume state is kept here: changes
 * go out through onVolumeChanged, and the fill only moves once the caller passes the new volume
 * back in.
 */
package com.sysalix.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.sysalix.app.ui.theme.HvTokens
import com.sysalix.app.ui.theme.hvFoam

/** Dock volume control: glyph label + upward popover. */
@Composable
fun VolumeControl(isExpanded: Boolean, volume: Int, maxVolumeSteps: Int, onToggleExpanded: () -> Unit, onVolumeChanged: (Int) -> Unit, modifier: Modifier = Modifier, onDismiss: (() -> Unit)? = null) {
    // Floors the step count at 1, so the popup slider is never given a zero or negative maximum.
    val steps = maxVolumeSteps.coerceAtLeast(1)
    val density = LocalDensity.current
    val spacingPx = with(density) { 8.dp.roundToPx() }
    val edgePadPx = with(density) { 8.dp.roundToPx() }
    // Keyed on the pixel values, so the positioner is rebuilt only when a density change alters
    // them.
    val positioner = remember(spacingPx, edgePadPx) { DockPopoverAboveAnchor(spacingPx, edgePadPx) }

    Box(modifier = modifier.semantics { contentDescription = "Volume $volume of $steps" }, contentAlignment = Alignment.BottomCenter) {
        SysaLixMediaControl(label = "Volume", selected = isExpanded, onClick = onToggleExpanded, modifier = Modifier.semantics { contentDescription = DockControlLayout.volumePercentLabel(volume, maxVolumeSteps) }, kind = SysaLixControlKind.Volume, icon = SysaLixDockIcon.Volume)

        if (isExpanded) {
            // Outside taps close the panel only when VolumePanelPolicy allows it, and they call
            // onDismiss if it was supplied, otherwise onToggleExpanded.
            Popup(
                popupPositionProvider = positioner,
                onDismissRequest = { if (VolumePanelPolicy.shouldDismissOnOutsideTap()) (onDismiss ?: onToggleExpanded)() },
                properties = PopupProperties(focusable = true, dismissOnBackPress = true, dismissOnClickOutside = true, clippingEnabled = true),
            ) {
                // The panel grows and shrinks from its bottom edge, the edge that sits nearest the
                // dock button.
                AnimatedVisibility(visible = true, enter = fadeIn() + expandVertically(expandFrom = Alignment.Bottom), exit = fadeOut() + shrinkVertically(shrinkTowards = Alignment.Bottom)) {
                    VerticalVolumePanel(volume = volume, maxVolumeSteps = steps, onVolumeChanged = onVolumeChanged)
                }
            }
        }
    }
}

@Composable
private fun VerticalVolumePanel(volume: Int, maxVolumeSteps: Int, onVolumeChanged: (Int) -> Unit) {
    Column(
        modifier = Modifier.clip(HvTokens.popoverShape).background(HvTokens.volumePanel).padding(HvTokens.volumePanelPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        DockGlyph(icon = SysaLixDockIcon.Volume, tint = hvFoam, modifier = Modifier.size(22.dp).padding(bottom = 10.dp))
        VerticalVolumeSlider(volume = volume, maxVolume = maxVolumeSteps, onVolumeChanged = onVolumeChanged)
    }
}

@Composable
private fun VerticalVolumeSlider(volume: Int, maxVolume: Int, onVolumeChanged: (Int) -> Unit) {
    // The fraction computed here sets the height of the filled bar drawn at the end of this
    // function.
    val fillFraction = VolumePanelPolicy.fillFraction(volume, maxVolume)
    Box(
        modifier = Modifier.width(HvTokens.volumeTrackWidth).height(HvTokens.volumeTrackHeight).clip(HvTokens.volumeTrackShape).background(HvTokens.volumeTrackRemainder)
            .pointerInput(maxVolume) {
                // Maps the tap height to a fraction, with the top of the track as 1 and the bottom
                // as 0; for example, on a 200px track a tap at y=50 gives 1 - 50/200 = 0.75.
                // pointerInput is keyed on maxVolume, so the handler restarts when the step count
                // changes.
                detectTapGestures { offset ->
                    val fraction = 1f - (offset.y.coerceIn(0f, size.height.toFloat()) / size.height)
                    onVolumeChanged(VolumePanelPolicy.volumeFromFraction(fraction, maxVolume))
                }
            }
            .pointerInput(maxVolume) {
                // Consuming each change keeps enclosing handlers from also acting on the drag. The
                // volume is reported on every move event, not just when the drag ends.
                detectVerticalDragGestures { change, _ ->
                    change.consume()
                    val fraction = 1f - (change.position.y.coerceIn(0f, size.height.toFloat()) / size.height)
                    onVolumeChanged(VolumePanelPolicy.volumeFromFraction(fraction, maxVolume))
                }
            }
            .semantics { contentDescription = "Volume slider" },
        contentAlignment = Alignment.TopStart,
    ) {
        // Bottom-aligned bar whose height is the track height times fillFraction, so a fraction of
        // 0.5 fills the lower half of the track.
        Box(modifier = Modifier.align(Alignment.BottomCenter).width(HvTokens.volumeTrackWidth).height(HvTokens.volumeTrackHeight * fillFraction).background(HvTokens.volumeTrackFill))
    }
}
