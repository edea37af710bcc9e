/*
 * Maps a MediaSessionState onto HostUiState, replacing the camera, audio, pause and remote-video
 * fields and leaving all other UI fields as they were.
 */
package com.sysalix.app.feature.host

import com.sysalix.app.domain.model.MediaSessionState
import com.sysalix.app.feature.common.TimedMediaCountdown

internal object HostMediaControls {
    /**
     * Each remaining-seconds value is merged by TimedMediaCountdown.coalesceRemaining from the
     * session's countdown and its disabled-until value. A blank publicId keeps the one already in
     * the UI.
     */
    fun apply(ui: HostUiState, state: MediaSessionState): HostUiState = ui.copy(
        cameraIntent = state.cameraIntent,
        audioIntent = state.audioIntent,
        cameraRemainingSeconds = TimedMediaCountdown.coalesceRemaining(
            state.cameraOffRemainingSeconds,
            state.cameraDisabledUntil,
        ),
        audioRemainingSeconds = TimedMediaCountdown.coalesceRemaining(
            state.audioOffRemainingSeconds,
            state.audioDisabledUntil,
        ),
        cameraDisabledUntil = state.cameraDisabledUntil,
        audioDisabledUntil = state.audioDisabledUntil,
        cameraOffPresetMinutes = state.cameraOffPresetMinutes,
        audioOffPresetMinutes = state.audioOffPresetMinutes,
        paused = state.paused,
        pauseRemainingSeconds = state.pauseRemainingSeconds,
        remoteVideoAllowed = state.remoteVideoAllowed,
        publicId = state.publicId.ifBlank { ui.publicId },
    )
}
