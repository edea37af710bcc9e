package com.sysalix.app.feature.guest

import com.sysalix.app.media.sleep.SleepUiState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SleepUiStateCollector(private val model: GuestViewModel) : FlowCollector<SleepUiState> {
    override suspend fun emit(value: SleepUiState) {
        // Only sleepModeOn and sleepModeHint come from the sleep state; every other field keeps its
        // current value.
        model._ui.update {
            it.copy(
                sleepModeOn = value.sleeping,
                sleepModeHint = value.roleHint,
            )
        }
    }
}
