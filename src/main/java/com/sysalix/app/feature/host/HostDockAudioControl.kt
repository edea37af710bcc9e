/*
 * Renders the dock's audio button, with its selection, icon and on/off sub-label all following the
 * audioOn flag given at construction. A click toggles the audio menu through the view model.
 */
package com.sysalix.app.feature.host

import androidx.compose.runtime.Composable

import com.sysalix.app.ui.components.DockControlLayout
import com.sysalix.app.ui.components.SysaLixControlKind
import com.sysalix.app.ui.components.SysaLixDockIcon
import com.sysalix.app.ui.components.SysaLixMediaControl

internal class HostDockAudioControl(
    private val audioOn: Boolean,
    private val viewModel: HostViewModel
) {
    @Composable
    operator fun invoke() {
        // audioOn is a fixed constructor value, so a change in audio state shows only once a new
        // instance is built on recomposition.
        SysaLixMediaControl(
            label = "Audio",
            selected = audioOn,
            onClick = HostDockToggleAudioMenu(viewModel),
            kind = SysaLixControlKind.Audio,
            icon = if (audioOn) SysaLixDockIcon.Audio else SysaLixDockIcon.AudioOff,
            subLabel = DockControlLayout.onOffLabel(audioOn)
        )
    }
}
