/*
 * Draws the device setup screen as stateless Compose UI. Everything shown comes from SetupUiState
 * and two flags, and every user action goes back out through a callback, so the caller owns all
 * state changes. SetupScreenPolicy decides from isDebugBuild, and for the tools section also from
 * developerToolsExpanded, whether the server address field, the developer toggle and the developer
 * tools appear. Setup-code enrolment is gated by canSubmitSetupCode. In the developer section,
 * both the manual UID field and a tap on a listed device end in the same onBindUid callback.
 * DeviceRow renders one DevDeviceOption as a tappable card.
 */
package com.sysalix.app.feature.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.sysalix.app.core.auth.SetupCodeVisualTransformation
import com.sysalix.app.domain.model.DevDeviceOption
import com.sysalix.app.feature.common.ScrollableInsetColumn
import com.sysalix.app.ui.theme.hvAmber
import com.sysalix.app.ui.theme.hvFoam
import com.sysalix.app.ui.theme.hvMist
import com.sysalix.app.ui.theme.hvPanel
import com.sysalix.app.ui.theme.hvSignal
import com.sysalix.app.ui.theme.hvStroke
import com.sysalix.app.ui.theme.sysaLixTypography

/**
 * The expanded state of the developer options is not kept here. The caller passes it in as
 * developerToolsExpanded and flips it through onDeveloperToolsToggle, so it survives only as long
 * as the caller keeps it.
 */
@Composable
fun SetupEnrolmentContent(
    state: SetupUiState,
    isDebugBuild: Boolean,
    developerToolsExpanded: Boolean,
    onDeveloperToolsToggle: () -> Unit,
    onBackendUrlChange: (String) -> Unit,
    onSetupCodeChange: (String) -> Unit,
    onEnrol: () -> Unit,
    onApplyUrlAndReload: () -> Unit,
    onManualUidChange: (String) -> Unit,
    onBindUid: (String) -> Unit,
) {
    // One colour set is built per composition and shared by all three text fields, so the server
    // address, setup code and UID fields always look the same.
    val colors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = hvFoam,
        unfocusedTextColor = hvFoam,
        focusedBorderColor = hvSignal,
        unfocusedBorderColor = hvStroke,
        focusedLabelColor = hvMist,
        unfocusedLabelColor = hvMist,
        cursorColor = hvSignal,
    )

    ScrollableInsetColumn(
        modifier = Modifier.testTag("setup_root"),
        verticalArrangement = Arrangement.Top,
    ) {
        Text(text = "SysaLix", style = sysaLixTypography.displayLarge)
        Spacer(Modifier.height(4.dp))
        Text(
            text = "Enter the setup code from the SysaLix Control Panel to connect this device.",
            color = hvMist,
            style = sysaLixTypography.bodyMedium,
        )
        Spacer(Modifier.height(16.dp))

        // The error text and its spacer appear only when state.error is non-null. A null error
        // adds no blank gap.
        state.error?.let { message ->
            Text(
                message,
                modifier = Modifier.testTag("setup_error"),
                color = hvAmber,
                style = sysaLixTypography.bodyMedium,
            )
            Spacer(Modifier.height(8.dp))
        }

        // The server address field and its helper text only appear when the policy allows it for
        // this build type.
        if (SetupScreenPolicy.showServerAddressField(isDebugBuild)) {
            OutlinedTextField(
                value = state.backendUrl,
                onValueChange = onBackendUrlChange,
                label = { Text("Server address") },
                placeholder = { Text("http://192.168.1.10:8080") },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("setup_server_address"),
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next, autoCorrectEnabled = false),
                colors = colors,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = "Address of the SysaLix server on your network. Currently ${state.backendUrl.ifBlank { "not set" }}.",
                color = hvMist,
                style = sysaLixTypography.bodyMedium,
            )
            Spacer(Modifier.height(16.dp))
        }

        // The field stores the raw typed value through onSetupCodeChange.
        // SetupCodeVisualTransformation only alters how that value is displayed, so
        // state.setupCode never contains the display formatting.
        OutlinedTextField(
            value = state.setupCode,
            onValueChange = onSetupCodeChange,
            label = { Text("Setup code") },
            placeholder = { Text("Pair-AB12CD34") },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("setup_code"),
            singleLine = true,
            visualTransformation = SetupCodeVisualTransformation,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
                autoCorrectEnabled = false,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(
                onDone = { if (state.canSubmitSetupCode) onEnrol() },
            ),
            colors = colors,
        )
        Spacer(Modifier.height(8.dp))
        // The label switches to "Connecting…" while state.enrolling is true. Whether the button is
        // enabled depends only on canSubmitSetupCode.
        Button(
            onClick = onEnrol,
            modifier = Modifier.testTag("setup_enrol_button"),
            enabled = state.canSubmitSetupCode,
            colors = ButtonDefaults.buttonColors(containerColor = hvSignal),
        ) {
            Text(if (state.enrolling) "Connecting…" else "Connect Device")
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Works for first setup and for reconnecting the same device after a reset. Codes are single use and expire shortly after they are issued.",
            color = hvMist,
            style = sysaLixTypography.bodyMedium,
        )

        // The toggle depends only on the build type, so in a debug build it stays visible even
        // while the tools are hidden. Its label reflects developerToolsExpanded.
        if (SetupScreenPolicy.showDeveloperToolsToggle(isDebugBuild)) {
            Spacer(Modifier.height(24.dp))
            TextButton(
                onClick = onDeveloperToolsToggle,
                modifier = Modifier.testTag("setup_developer_tools_toggle"),
            ) {
                Text(
                    if (developerToolsExpanded) "Hide developer options" else "Show developer options",
                    color = hvAmber,
                )
            }
        }

        // The tools section needs both the build flag and the expanded flag, given to the policy
        // together. In a build where the toggle is hidden, there is no control on this screen to
        // expand it.
        if (SetupScreenPolicy.showDebugDeviceTools(isDebugBuild, developerToolsExpanded)) {
            Spacer(Modifier.height(8.dp))
            Text("Developer tools", color = hvAmber, style = sysaLixTypography.titleMedium)
            Spacer(Modifier.height(4.dp))
            Text(
                text = "DEBUG only. Device UID binding is not production enrolment.",
                color = hvMist,
                style = sysaLixTypography.bodyMedium,
            )
            Spacer(Modifier.height(8.dp))
            // The button only forwards to onApplyUrlAndReload. The reload itself and the URL it
            // uses are up to the caller.
            Button(
                onClick = onApplyUrlAndReload,
                colors = ButtonDefaults.buttonColors(containerColor = hvPanel),
            ) {
                Text("Refresh device list")
            }
            Spacer(Modifier.height(16.dp))
            OutlinedTextField(
                value = state.manualUid,
                onValueChange = onManualUidChange,
                label = { Text("Device UID (manual)") },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("setup_device_uid"),
                singleLine = true,
                colors = colors,
            )
            Spacer(Modifier.height(8.dp))
            // The click passes manualUid from the state this composition was built with. The
            // button is disabled only while binding is in progress, not based on what the field
            // contains.
            Button(
                onClick = { onBindUid(state.manualUid) },
                modifier = Modifier.testTag("setup_continue_uid"),
                enabled = !state.binding,
                colors = ButtonDefaults.buttonColors(containerColor = hvSignal),
            ) {
                Text(if (state.binding) "Binding…" else "Continue with UID")
            }
            Spacer(Modifier.height(20.dp))
            Text("Enabled devices", style = sysaLixTypography.titleMedium)
            Spacer(Modifier.height(8.dp))
            // The loading message sits above the list rather than replacing it. Any devices
            // already in state stay visible while a reload runs.
            if (state.loadingDevices) {
                Text(
                    "Loading devices…",
                    color = hvMist,
                    style = sysaLixTypography.bodyMedium,
                )
            }
            Column(
                modifier = Modifier.testTag("setup_device_list"),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each row binds through device.deviceUid, using the same onBindUid path as the
                // manual field. Tapping a row behaves the same as typing that UID and pressing
                // Continue.
                state.devices.forEach { device ->
                    DeviceRow(device = device, onClick = { onBindUid(device.deviceUid) })
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Modifier order matters here. Clip comes before background, so the panel colour follows the
 * rounded corners. Clickable comes before padding, so the whole card, including its 14 dp inset,
 * is the tap target and the ripple is clipped to the rounded shape.
 */
@Composable
private fun DeviceRow(
    device: DevDeviceOption,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(hvPanel)
            .clickable(onClick = onClick)
            .padding(14.dp),
    ) {
        Text(device.memberName, color = hvFoam, style = sysaLixTypography.titleMedium)
        Text(
            text = "${device.role} · ${device.networkName}",
            color = hvMist,
            style = sysaLixTypography.bodyMedium,
        )
        Text(device.deviceUid, color = hvSignal, style = sysaLixTypography.bodyMedium)
    }
}
