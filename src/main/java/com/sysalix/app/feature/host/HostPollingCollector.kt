/*
 * Folds each polled media session state into the UI state through HostMediaControls, then re-syncs
 * the pause and media-off tickers.
 */
package com.sysalix.app.feature.host

import com.sysalix.app.domain.model.MediaSessionState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class HostPollingCollector(private val viewModel: HostViewModel) : FlowCollector<MediaSessionState> {

    override suspend fun emit(value: MediaSessionState) {
        viewModel._ui.update { HostMediaControls.apply(it, value) }
        viewModel.syncPauseTicker()
        viewModel.syncMediaOffTicker()
    }
}
