/*
 * Renders the setup screen by collecting view-model state while the lifecycle is active and
 * forwarding every user action to the view model. The developer-tools toggle survives
 * configuration changes. The onBound callback is handed to the enrol and bind calls rather than
 * invoked here.
 */
package com.sysalix.app.feature.setup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun SetupScreen(
    viewModel: SetupViewModel,
    onBound: () -> Unit,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    var developerToolsExpanded by rememberSaveable { mutableStateOf(false) }
    val isDebugBuild = false

    // Reruns whenever the toggle flips. It loads debug devices only when the tools are visible,
    // the list is empty and no load is running, which avoids duplicate fetches.
    LaunchedEffect(developerToolsExpanded) {
        if (
            SetupScreenPolicy.showDebugDeviceTools(isDebugBuild, developerToolsExpanded) &&
            state.devices.isEmpty() &&
            !state.loadingDevices
        ) {
            viewModel.reloadDebugDevices()
        }
    }

    SetupEnrolmentContent(
        state = state,
        isDebugBuild = isDebugBuild,
        developerToolsExpanded = developerToolsExpanded,
        onDeveloperToolsToggle = { developerToolsExpanded = !developerToolsExpanded },
        onBackendUrlChange = viewModel::onBackendUrlChange,
        onSetupCodeChange = viewModel::onSetupCodeChange,
        onEnrol = { viewModel.enrol(onBound) },
        onApplyUrlAndReload = viewModel::applyBackendUrlAndReload,
        onManualUidChange = viewModel::onManualUidChange,
        onBindUid = { uid -> viewModel.bindUid(uid, onBound) },
    )
}
