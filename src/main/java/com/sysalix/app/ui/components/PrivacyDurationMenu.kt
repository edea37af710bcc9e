/*
 * Shows a privacy duration menu in a popup over a caller-supplied control and routes option taps
 * to callbacks. DockAnchoredPrivacyControl draws the control in a bottom-centered Box. While
 * visible is true, it opens a focusable Popup that hosts PrivacyDurationMenu and is placed by a
 * remembered position provider built from 8dp pixel values. The menu lists
 * PrivacyDurationOptions.all, highlights the entry equal to selected, and passes a tapped option
 * with the three callbacks to PrivacyDurationMenuPolicy.applyChoice. The caller owns visibility:
 * the popup only reports dismissal through onDismiss, and the caller must clear visible.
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

/**
 * Anchors the duration menu above the dock control in a popup.
 */
@Composable
fun DockAnchoredPrivacyControl(
    title: String,
    visible: Boolean,
    onDismiss: () -> Unit,
    onEnable: () -> Unit,
    onDisableForMinutes: (Int) -> Unit,
    onDisableIndefinitely: () -> Unit,
    modifier: Modifier = Modifier,
    selected: PrivacyDurationChoice = PrivacyDurationChoice.On,
    control: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    // Rounds to whole pixels for the current density; at density 2.0, 8.dp becomes 16 px.
    val edgePadPx = with(density) { 8.dp.roundToPx() }
    val anchorOffsetYPx = with(density) { 8.dp.roundToPx() }
    // Keyed on the pixel values, so the same provider instance is reused across recompositions and
    // rebuilt only when a density change alters them.
    val anchor = remember(edgePadPx, anchorOffsetYPx) {
        DockPopoverAboveAnchor(
            edgePadPx = edgePadPx,
            gapPx = anchorOffsetYPx,
        )
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The control is composed whether or not the menu shows, so it stays in the layout while
        // the popup opens and closes.
        control()
        if (visible) {
            // The popup exists only while visible is true; removing it from composition closes it.
            Popup(
                popupPositionProvider = anchor,
                onDismissRequest = {
                    if (PrivacyDurationMenuPolicy.shouldDismissOnOutsideTap()) {
                        onDismiss()
                    }
                },
                properties = PopupProperties(
                    focusable = true,
                    dismissOnBackPress = true,
                    dismissOnClickOutside = true,
                    clippingEnabled = true,
                ),
            ) {
                AnimatedVisibility(
                    visible = true,
                    enter = fadeIn() + scaleIn(initialScale = 0.94f),
                    exit = fadeOut() + scaleOut(targetScale = 0.94f),
                ) {
                    // No dismiss callback is passed to the menu, so tapping an option does not
                    // close the popup unless the caller's callbacks clear visible.
                    PrivacyDurationMenu(
                        label = title,
                        selected = selected,
                        onEnable = onEnable,
                        onDisableForMinutes = onDisableForMinutes,
                        onDisableIndefinitely = onDisableIndefinitely,
                    )
                }
            }
        }
    }
}

@Composable
fun PrivacyDurationMenu(
    label: String,
    selected: PrivacyDurationChoice,
    onEnable: () -> Unit,
    onDisableForMinutes: (Int) -> Unit,
    onDisableIndefinitely: () -> Unit,
) {
    // Width is held between the token minimum and 168dp. Clipping before the background makes the
    // fill follow the popover shape, and the padding applies inside that fill.
    Column(
        modifier = Modifier
            .widthIn(min = HvTokens.popoverMinWidth, max = 168.dp)
            .clip(HvTokens.popoverShape)
            .background(HvTokens.dockPopover)
            .padding(HvTokens.spaceSm),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = label,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 2.dp),
            color = hvMist,
            style = sysaLixTypography.titleSmall,
            textAlign = TextAlign.Center,
        )
        // Rows follow the order of PrivacyDurationOptions.all, and any entry equal to selected
        // gets the selected fill.
        PrivacyDurationOptions.all.forEach { option ->
            val isSelected = option == selected
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = HvTokens.popoverOptionMinHeight)
                    .clip(HvTokens.optionShape)
                    .background(
                        color = if (isSelected) {
                            HvTokens.dockOptionSelected
                        } else {
                            HvTokens.dockOptionFill
                        },
                    )
                    .clickable {
                        // The policy receives the tapped option and all three callbacks and
                        // decides which callback to run.
                        PrivacyDurationMenuPolicy.applyChoice(
                            choice = option,
                            onEnable = onEnable,
                            onDisableForMinutes = onDisableForMinutes,
                            onDisableIndefinitely = onDisableIndefinitely,
                        )
                    }
                    .padding(horizontal = HvTokens.spaceSm, vertical = HvTokens.spaceSm),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = PrivacyDurationOptions.label(option),
                    color = hvFoam,
                    style = sysaLixTypography.labelLarge,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
