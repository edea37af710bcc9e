/*
 * Renders the dock's camera button, with its selection, icon and on/off sub-label all following
 * the cameraOn flag given at construction. A click toggles the camera menu through the view model.
 */
package com.sysalix.app.feature.host

import androidx.compose.runtime.Composable

import com.sysalix.app.ui.components.DockControlLayout
import com.sysalix.app.ui.components.SysaLixControlKind
import com.sysalix.app.ui.components.SysaLixDockIcon
import com.sysalix.app.ui.components.SysaLixMediaControl

internal class HostDockCameraControl(
    private val cameraOn: Boolean,
    private val viewModel: HostViewModel
) {
    @Composable
    operator fun invoke() {
        // cameraOn is a fixed constructor value, so a change in camera state shows only once a new
        // instance is built on recomposition.
        SysaLixMediaControl(
            label = "Camera",
            selected = cameraOn,
            onClick = HostDockToggleCameraMenu(viewModel),
            kind = SysaLixControlKind.Camera,
            icon = if (cameraOn) SysaLixDockIcon.Camera else SysaLixDockIcon.CameraOff,
            subLabel = DockControlLayout.onOffLabel(cameraOn)
        )
    }
}
