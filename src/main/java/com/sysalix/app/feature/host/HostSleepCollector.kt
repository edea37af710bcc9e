/*
 * Mirrors each sleep state emission into the UI state's sleep flag and role hint. In the same
 * atomic update, it reapplies guest sleep chrome to the existing guests.
 */
package com.sysalix.app.feature.host

import com.sysalix.app.media.sleep.SleepUiState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class HostSleepCollector(private val viewModel: HostViewModel) : FlowCollector<SleepUiState> {

    override suspend fun emit(value: SleepUiState) {
        viewModel._ui.update {
            it.copy(
                sleepModeOn = value.sleeping,
                sleepModeHint = value.roleHint,
                guests = viewModel.applyGuestSleepChrome(it.guests),
            )
        }
    }
}
