/*
 * Shows a full-screen settings overlay: a tinted scrim that calls onClose when tapped, with a
 * fixed-width side panel drawn on top of it. The panel holds a header, network and device IDs, a
 * collapsible Settings group, a sleep/wake toggle, advanced actions, the version, and a kiosk
 * entry or exit row. The public composable keeps three pieces of remembered state (group
 * expansion, the last error message and the reset confirmation stage) and hands them to private
 * row composables, which only draw and report taps. Callbacks that return String? let the host
 * report a problem, and their result replaces the inline error text. Each nullable callback that
 * is null hides its row.
 */
package com.sysalix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.sysalix.app.kiosk.KioskRuntimeState
import com.sysalix.app.ui.theme.HvTokens
import com.sysalix.app.ui.theme.sysaLixTypography
import com.sysalix.app.ui.theme.hvAlert
import com.sysalix.app.ui.theme.hvFoam
import com.sysalix.app.ui.theme.hvMist
import com.sysalix.app.ui.theme.overlayScrim

/**
 * Has no open or closed flag of its own, so the host shows or hides the drawer by adding or
 * removing this composable, with onClose as the request to hide it. Rows that depend on kioskState
 * are re-evaluated on every recomposition, so new capability or kiosk flags show up straight away.
 */
@Composable
fun SysaLixSettingsDrawer(
    networkName: String,
    networkPublicId: String,
    publicId: String,
    advancedUnlocked: Boolean,
    onClose: () -> Unit,
    onAdvancedSettings: () -> Unit,
    kioskState: KioskRuntimeState,
    onOpenWifi: () -> String?,
    onOpenCellular: (() -> String?)? = null,
    onExitKiosk: (() -> Unit)? = null,
    onEnterKiosk: (() -> Unit)? = null,
    onHideAdvanced: (() -> Unit)? = null,
    onResetEnrol: (() -> Unit)? = null,
    onBatteryOptimisation: (() -> String?)? = null,
    screenOff: Boolean = false,
    screenHint: String = "",
    onToggleScreen: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Starts collapsed. It also sets the start padding of the error text further down, so that
    // text lines up with the sub-rows while they are shown.
    var expanded by remember { mutableStateOf(false) }
    // Holds whatever the Wi-Fi, Cellular or Battery optimisation callback last returned. Each tap
    // overwrites it, so a call that returns null clears an earlier message.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Two-step confirmation for the destructive reset/re-enrol action: the first tap
    // shows a warning and a separate confirm step.
    var resetStage by remember { mutableStateOf(false) }
    // Keyed on advancedUnlocked, so it runs again whenever the flag changes. When advanced access
    // is turned off, an armed reset confirmation is dropped, and unlocking again later starts from
    // the plain "Reset / re-enrol" row. When the flag turns true, it does nothing.
    LaunchedEffect(advancedUnlocked) {
        if (!advancedUnlocked) resetStage = false
    }

    // Box stacks its children in declaration order, so the scrim is drawn first and the panel is
    // drawn over it.
    Box(modifier = modifier.fillMaxSize()) {
        // Scrim behind the drawer; the drawer is drawn on top of it, so only taps
        // outside the drawer reach this clickable and close it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(overlayScrim)
                .clickable(onClick = onClose),
        )
        // The background is applied before windowInsetsPadding, so the panel colour also fills the
        // area under the system bars and cutouts. The content itself is moved clear of those
        // insets.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .width(308.dp)
                .background(HvTokens.settingsDrawer)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = HvTokens.spaceXl, vertical = HvTokens.space2xl),
        ) {
            // The test tag lets UI tests find the header. SpaceBetween pushes the title to the
            // start and the close button to the end.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("settings-drawer-header"),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "SysaLix",
                    color = hvFoam,
                    style = sysaLixTypography.headlineMedium,
                )
                DrawerCloseButton(onClose)
            }
            Spacer(Modifier.height(HvTokens.spaceSm))
            // weight(1f) gives this body all the height left after the header and spacer. Only the
            // body scrolls, so the title and close button stay visible.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .testTag("settings-drawer-body"),
                verticalArrangement = Arrangement.spacedBy(HvTokens.spaceSm),
            ) {
                DrawerIdentitySection(networkName, networkPublicId, publicId)

                Spacer(Modifier.size(HvTokens.spaceXs))
                // Tapping the row toggles the remembered expanded flag, which shows or hides the
                // block below.
                DrawerExpandable(
                    title = "Settings",
                    expanded = expanded,
                    onClick = { expanded = !expanded },
                )
                if (expanded) {
                    // The string returned by onOpenWifi goes straight into errorMessage. For
                    // example, a return of "Settings unavailable" shows that text in the alert
                    // colour below the rows.
                    DrawerSubAction(
                        label = "Wi-Fi",
                        onClick = {
                            errorMessage = onOpenWifi()
                        },
                    )
                    // Cellular appears only on cellular-capable devices.
                    if (kioskState.capabilities.cellularCapable && onOpenCellular != null) {
                        DrawerSubAction(
                            label = "Cellular",
                            onClick = {
                                errorMessage = onOpenCellular()
                            },
                        )
                        // Explains where the "Cellular" row leads.
                        Text(
                            text = "Manage mobile data using Android's mobile network settings.",
                            modifier = Modifier.padding(start = HvTokens.spaceLg, bottom = HvTokens.spaceXs),
                            color = hvMist,
                            style = sysaLixTypography.bodySmall,
                        )
                    }
                    // Unlike Wi-Fi and Cellular, this calls onAdvancedSettings directly and leaves
                    // errorMessage unchanged.
                    DrawerSubAction(label = "Advanced", onClick = onAdvancedSettings)
                }

                // Sleep/wake toggle, with an optional hint while the screen is off.
                if (onToggleScreen != null) {
                    // The label flips with screenOff, and the same onToggleScreen callback handles
                    // both directions.
                    DrawerAction(
                        label = if (screenOff) "Wake now" else "Sleep now",
                        onClick = onToggleScreen,
                    )
                    // The default empty screenHint keeps this hint hidden. It appears only when
                    // the screen is off and the hint has non-blank text.
                    if (screenOff && screenHint.isNotBlank()) {
                        Text(
                            text = screenHint,
                            modifier = Modifier.padding(start = HvTokens.spaceMd, bottom = HvTokens.spaceSm),
                            color = hvMist,
                            style = sysaLixTypography.bodySmall,
                        )
                    }
                }

                // Everything in this block is composed only while advancedUnlocked is true.
                // Turning it off removes these rows, and the effect above also clears resetStage.
                if (advancedUnlocked) {
                    Spacer(Modifier.size(HvTokens.spaceSm))
                    if (onHideAdvanced != null) {
                        DrawerAction(label = "Hide Advanced Settings", onClick = onHideAdvanced)
                    }
                    // Battery-optimisation exemption request, shown only while not exempt.
                    // Its result message surfaces in the same inline-error area below.
                    if (onBatteryOptimisation != null && !kioskState.batteryOptimisationExempt) {
                        // The exemption row disappears once kioskState reports the device as
                        // exempt, which also stops further taps from overwriting errorMessage.
                        DrawerAction(
                            label = "Battery optimisation",
                            onClick = {
                                errorMessage = onBatteryOptimisation()
                            },
                        )
                    }
                    // Reset / re-enrol, behind a two-step confirmation.
                    if (onResetEnrol != null) {
                        // resetStage goes in as confirming. onConfirm clears it before calling
                        // onResetEnrol, so if the drawer stays on screen it shows the plain row
                        // again rather than an armed confirm button.
                        DrawerDestructiveAction(
                            title = "Reset / re-enrol",
                            confirmLabel = "Yes, reset this tablet",
                            warning = "This tablet stops working until an administrator enters a new setup code.",
                            confirming = resetStage,
                            onRequest = { resetStage = true },
                            onCancel = { resetStage = false },
                            onConfirm = {
                                resetStage = false
                                onResetEnrol()
                            },
                        )
                    }
                }
                // Shown only when a callback returned non-null text. The start padding is spaceLg
                // when the group is expanded and 0.dp when it is collapsed, so collapsing the
                // group keeps the message but moves it flush with the top-level rows.
                errorMessage?.let {
                    Text(
                        text = it,
                        modifier = Modifier.padding(
                            start = if (expanded) HvTokens.spaceLg else 0.dp,
                            top = HvTokens.spaceXs,
                        ),
                        color = hvAlert,
                        style = sysaLixTypography.bodySmall,
                    )
                }

                Spacer(Modifier.height(HvTokens.spaceMd))
                DrawerSectionLabel("Version")
                // The version number is a fixed literal here, not read from the build.
                Text(
                    text = "1.3.4",
                    color = hvMist,
                    style = sysaLixTypography.bodyMedium,
                )
                // At most one of these three appears. Entering kiosk mode takes priority over
                // exiting it. The PIN hint appears only when neither row applies and the device is
                // a configured device owner without an exit PIN. If none of the conditions holds,
                // nothing is drawn.
                if (kioskState.enterKioskAvailable && onEnterKiosk != null) {
                    DrawerAction(label = "Enter Kiosk Mode", onClick = onEnterKiosk)
                } else if (kioskState.exitAvailable && onExitKiosk != null) {
                    DrawerAction(label = "Exit Kiosk Mode", onClick = onExitKiosk)
                } else if (kioskState.configured && kioskState.deviceOwner && !kioskState.exitPinConfigured) {
                    Text(
                        text = "Kiosk exit requires an administrator PIN configured in Control Panel.",
                        modifier = Modifier.padding(top = HvTokens.spaceSm),
                        color = hvMist,
                        style = sysaLixTypography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * A blank network name falls back to the word "Network". The two IDs split the row width equally
 * through weight(1f) each.
 */
@Composable
private fun DrawerIdentitySection(
    networkName: String,
    networkPublicId: String,
    publicId: String,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(HvTokens.spaceXs),
    ) {
        Text(
            text = networkName.ifBlank { "Network" },
            color = hvFoam,
            style = sysaLixTypography.titleMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(HvTokens.spaceMd),
            verticalAlignment = Alignment.Top,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("settings-drawer-identity-ids"),
        ) {
            DrawerIdentityId(
                label = "Network ID",
                value = networkPublicId,
                modifier = Modifier.weight(1f),
            )
            DrawerIdentityId(
                label = "Device ID",
                value = publicId,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * The label is uppercased, and both lines are held to one line with an ellipsis, so a long ID is
 * cut short instead of pushing the layout taller.
 */
@Composable
private fun DrawerIdentityId(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        Text(
            text = label.uppercase(),
            color = hvMist,
            style = sysaLixTypography.titleSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            // Em-dash placeholder while the value is blank.
            text = value.ifBlank { "\u2014" },
            color = hvMist,
            style = sysaLixTypography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * The 44.dp box is the touch target. The semantics block gives screen readers a description and
 * the button role, because the visible "×" is plain text.
 */
@Composable
private fun DrawerCloseButton(onClose: () -> Unit) {
    Box(
        modifier = Modifier
            .size(44.dp)
            .testTag("settings-drawer-close")
            .semantics {
                contentDescription = "Close settings"
                role = Role.Button
            }
            .clip(CircleShape)
            .background(HvTokens.settingsRow)
            .clickable(onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        // The fixed 32.dp height plus 2.dp bottom padding nudges the glyph upward so it sits
        // visually centred in the circle.
        Text(
            text = "×",
            modifier = Modifier
                .height(32.dp)
                .padding(bottom = 2.dp),
            color = hvFoam,
            style = sysaLixTypography.headlineMedium,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Uppercased caption with small top and bottom padding, used above the version number.
 */
@Composable
private fun DrawerSectionLabel(label: String) {
    Text(
        text = label.uppercase(),
        modifier = Modifier.padding(top = HvTokens.spaceSm, bottom = HvTokens.spaceXs),
        color = hvMist,
        style = sysaLixTypography.titleSmall,
    )
}

/**
 * The whole row is clickable, and the trailing arrow only mirrors the expanded flag passed in;
 * this composable holds no state.
 */
@Composable
private fun DrawerExpandable(title: String, expanded: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(HvTokens.radiusChip))
            .background(HvTokens.settingsRow)
            .clickable(onClick = onClick)
            .padding(horizontal = HvTokens.spaceMd, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = title, color = hvFoam, style = sysaLixTypography.labelLarge)
        Text(
            text = if (expanded) "▾" else "▸",
            color = hvMist,
            style = sysaLixTypography.labelLarge,
        )
    }
}

/**
 * The start padding comes before clip and background, so the indent stays outside the rounded row.
 * The 0.72 alpha makes these sub-rows lighter than top-level actions.
 */
@Composable
private fun DrawerSubAction(label: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = HvTokens.spaceLg)
            .clip(RoundedCornerShape(HvTokens.radiusChip))
            .background(HvTokens.settingsRow.copy(alpha = 0.72f))
            .clickable(onClick = onClick)
            .padding(horizontal = HvTokens.spaceMd, vertical = 12.dp),
    ) {
        Text(text = label, color = hvFoam, style = sysaLixTypography.bodyMedium)
    }
}

/**
 * A standard top-level row that passes its tap straight to onClick, with no state of its own.
 */
@Composable
private fun DrawerAction(label: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(HvTokens.radiusChip))
            .background(HvTokens.settingsRow)
            .clickable(onClick = onClick)
            .padding(horizontal = HvTokens.spaceMd, vertical = 14.dp),
    ) {
        Text(text = label, color = hvFoam, style = sysaLixTypography.labelLarge)
    }
}

/**
 * A destructive drawer action behind a two-step confirmation. The first tap shows the
 * warning, a confirm button and Cancel.
 */
@Composable
private fun DrawerDestructiveAction(
    title: String,
    confirmLabel: String,
    warning: String,
    confirming: Boolean,
    onRequest: () -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Before confirmation, this shows an ordinary row that only calls onRequest. The early return
    // skips the warning and confirm block, so one tap can never reach onConfirm.
    if (!confirming) {
        DrawerAction(label = title, onClick = onRequest)
        return
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(HvTokens.spaceXs),
    ) {
        Text(
            text = warning,
            modifier = Modifier.padding(horizontal = HvTokens.spaceMd),
            color = hvAlert,
            style = sysaLixTypography.bodySmall,
        )
        // The confirm button uses the alert colour as its fill, unlike the neutral rows around it.
        // Tapping it calls onConfirm.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(HvTokens.radiusChip))
                .background(hvAlert)
                .clickable(onClick = onConfirm)
                .padding(horizontal = HvTokens.spaceMd, vertical = 14.dp),
        ) {
            Text(text = confirmLabel, color = hvFoam, style = sysaLixTypography.labelLarge)
        }
        // Cancel only calls onCancel. The caller decides what that does; here it sets resetStage
        // back to false.
        DrawerAction(label = "Cancel", onClick = onCancel)
    }
}
