package com.sysalix.app.media.livekit

import com.sysalix.app.domain.model.MediaSessionState

/**
 * Hands a command's resulting [state] to the controller.
 */
internal fun ingestCommandState(
    controller: LiveKitSessionController,
    state: MediaSessionState,
) {
    // The state is passed on unchanged, with no filtering or merging here.
    controller.ingestMediaState(state)
}
