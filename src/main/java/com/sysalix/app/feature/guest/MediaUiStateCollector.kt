package com.sysalix.app.feature.guest

import com.sysalix.app.media.livekit.ConnectionPhase
import com.sysalix.app.media.livekit.MediaUiState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Guest LiveKit [MediaUiState] → outer [GuestUiState] bridge.
 */
internal class MediaUiStateCollector(
    private val model: GuestViewModel,
) : FlowCollector<MediaUiState> {
    override suspend fun emit(value: MediaUiState) {
        // update re-runs the copy if _ui changed meanwhile, so a concurrent write to other fields
        // is never lost.
        model._ui.update {
            it.copy(
                media = value,
            )
        }
        // A revoked session must not leave the ringtone playing.
        if (value.phase == ConnectionPhase.Revoked) {
            model.ringtone.stop(reason = "revoked")
        }
    }
}
