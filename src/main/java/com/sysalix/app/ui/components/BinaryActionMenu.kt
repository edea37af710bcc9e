/*
 * Draws a caller-supplied control and, while the caller's expanded flag is true, a focusable popup
 * listing titled sections of tappable options, each filled according to whether it is selected.
 * DockAnchoredBinaryMenu owns the popup window: it converts its margins to pixels, hands them to a
 * remembered DockPopoverAboveAnchor provider, and routes back presses and outside taps to
 * onDismiss. BinaryActionMenu only lays out the sections and forwards each tap to that option's
 * onClick, and nothing here changes expanded, so the caller must flip it to close the menu.
 */
package com.sysalix.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.sysalix.app.ui.theme.HvTokens
import com.sysalix.app.ui.theme.sysaLixTypography
import com.sysalix.app.ui.theme.hvFoam
import com.sysalix.app.ui.theme.hvMist

/** Shows [control] and, while [expanded], a popup menu of [sections] anchored above it. */
@Composable
fun DockAnchoredBinaryMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    sections: List<BinaryMenuSection>,
    modifier: Modifier = Modifier,
    control: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    // Position providers work in integer pixel offsets, so dp is rounded here; at density 2.0,
    // 8.dp gives 16 px.
    val popupMargin = with(density) { 8.dp.roundToPx() }
    val edgePadding = with(density) { 8.dp.roundToPx() }
    // Keyed on the pixel values, so the provider instance survives recomposition and is rebuilt
    // only when a density change alters those numbers.
    val positionProvider = remember(popupMargin, edgePadding) {
        DockPopoverAboveAnchor(popupMargin, edgePadding)
    }

    // The Popup opens in its own window placed by the provider, so it takes no space in this Box
    // and does not move the control.
    Box(modifier = modifier, contentAlignment = Alignment.BottomCenter) {
        control()
        // The popup exists only while expanded is true; back presses and outside taps call
        // onDismiss but leave expanded unchanged.
        if (expanded) {
            Popup(
                popupPositionProvider = positionProvider,
                onDismissRequest = onDismiss,
                properties = PopupProperties(
                    focusable = true,
                    dismissOnBackPress = true,
                    dismissOnClickOutside = true,
                    clippingEnabled = true,
                ),
            ) {
                AnimatedVisibility(
                    visible = true,
                    enter = fadeIn(initialAlpha = 0f) + scaleIn(initialScale = 0.94f),
                    exit = fadeOut(targetAlpha = 0f) + scaleOut(targetScale = 0.94f),
                ) {
                    BinaryActionMenu(sections = sections)
                }
            }
        }
    }
}

@Composable
fun BinaryActionMenu(sections: List<BinaryMenuSection>) {
    // Width stays between the token minimum and 224.dp; clip comes before background so the fill
    // follows the popover shape, and padding comes last so it insets the content.
    Column(
        modifier = Modifier
            .widthIn(min = HvTokens.popoverMinWidth, max = 224.dp)
            .clip(HvTokens.popoverShape)
            .background(HvTokens.dockPopover)
            .padding(HvTokens.spaceSm),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        sections.forEach { section ->
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // fillMaxWidth gives the title the full column width, without which
                // TextAlign.Center would have no effect inside a Start-aligned column.
                Text(
                    text = section.title,
                    color = hvMist,
                    textAlign = TextAlign.Center,
                    style = sysaLixTypography.titleSmall,
                    modifier = Modifier.fillMaxWidth(),
                )
                section.actions.forEach { action ->
                    val clickAction = remember(action) { { action.onClick() } }
                    // Modifier order matters: clip shapes the fill and ripple, and clickable
                    // precedes padding so the whole padded option is the tap target.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = HvTokens.popoverOptionMinHeight)
                            .clip(HvTokens.optionShape)
                            .background(
                                if (action.selected) {
                                    HvTokens.dockOptionSelected
                                } else {
                                    HvTokens.dockOptionFill
                                },
                            )
                            .clickable(onClick = clickAction)
                            .padding(horizontal = HvTokens.spaceSm, vertical = HvTokens.spaceSm),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = action.label,
                            color = hvFoam,
                            textAlign = TextAlign.Center,
                            style = sysaLixTypography.labelLarge,
                        )
                    }
                }
            }
        }
    }
}
