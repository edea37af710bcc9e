/*
 * Draws the dock's Audio control, with the icon and sub-label following audioOn.
 */
package com.sysalix.app.feature.guest

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.sysalix.app.ui.components.DockControlLayout
import com.sysalix.app.ui.components.SysaLixControlKind
import com.sysalix.app.ui.components.SysaLixDockIcon
import com.sysalix.app.ui.components.SysaLixMediaControl

@Composable
internal fun GuestAudioMediaControl(audioOn: Boolean, viewModel: GuestViewModel) {
    SysaLixMediaControl(
        label = "Audio",
        selected = audioOn,
        onClick = remember(viewModel) { ToggleAudioMenuAction(viewModel) },
        kind = SysaLixControlKind.Audio,
        icon = if (audioOn) SysaLixDockIcon.Audio else SysaLixDockIcon.AudioOff,
        subLabel = DockControlLayout.onOffLabel(audioOn),
    )
}
