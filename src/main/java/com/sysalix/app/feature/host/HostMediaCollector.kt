/*
 * Copies each media state emission into the host UI state and logs guest presence against it. A
 * Revoked phase also stops alerts and cancels any emergency.
 */
package com.sysalix.app.feature.host

import com.sysalix.app.media.livekit.ConnectionPhase
import com.sysalix.app.media.livekit.MediaUiState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class HostMediaCollector(private val viewModel: HostViewModel) : FlowCollector<MediaUiState> {

    override suspend fun emit(value: MediaUiState) {
        viewModel._ui.update { it.copy(media = value) }
        // Guests are read after the update, so logging sees the latest state.
        viewModel.logGuestPresenceIfNeeded(viewModel._ui.value.guests, value)
        if (value.phase == ConnectionPhase.Revoked) {
            // Stop ringing and cancel any emergency once access is revoked.
            viewModel.alerts.stop()
            viewModel.cancelEmergency("revoked")
        }
    }
}
