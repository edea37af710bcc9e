/*
 * Forwards every MediaSessionState emitted by the collected flow to the guest view model's
 * applyMediaState.
 */
package com.sysalix.app.feature.guest

import com.sysalix.app.domain.model.MediaSessionState

import kotlinx.coroutines.flow.FlowCollector

internal class MediaSessionStateCollector(private val model: GuestViewModel) : FlowCollector<MediaSessionState> {
    override suspend fun emit(value: MediaSessionState) {
        model.applyMediaState(value)
    }
}
