/*
 * Draws the dock's Camera control, with the icon and sub-label following cameraOn.
 */
package com.sysalix.app.feature.guest

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.sysalix.app.ui.components.DockControlLayout
import com.sysalix.app.ui.components.SysaLixControlKind
import com.sysalix.app.ui.components.SysaLixDockIcon
import com.sysalix.app.ui.components.SysaLixMediaControl

@Composable
internal fun GuestCameraMediaControl(cameraOn: Boolean, viewModel: GuestViewModel) {
    SysaLixMediaControl(
        label = "Camera",
        selected = cameraOn,
        onClick = remember(viewModel) { ToggleCameraMenuAction(viewModel) },
        kind = SysaLixControlKind.Camera,
        icon = if (cameraOn) SysaLixDockIcon.Camera else SysaLixDockIcon.CameraOff,
        subLabel = DockControlLayout.onOffLabel(cameraOn),
    )
}
