/*
 * Fetches the current media session state from the repository for the controller.
 */
package com.sysalix.app.media.livekit

import com.sysalix.app.domain.model.MediaSessionState

internal suspend fun LiveKitSessionController.fetchHostMediaState(): MediaSessionState =
    repository.fetchMediaState()
