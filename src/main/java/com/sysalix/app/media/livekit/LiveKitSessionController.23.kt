package com.sysalix.app.media.livekit

import com.sysalix.app.feature.host.HostVideoRepairPolicy
import com.sysalix.app.media.audio.AudioDiagnostics
import kotlinx.coroutines.flow.MutableStateFlow

class LiveKitSessionController {

    private var hostIdentity: String? = null
    private var localIdentity: String? = null

    private val _uiState: MutableStateFlow<MediaUiState>
    private val audioDiagnostics: AudioDiagnostics

    suspend fun diagSetLocalMicForcedOff(forcedOff: Boolean) {
        // Passes the desired mic state with the forced flag; the lambda is how any change reaches
        // the microphone.
        val desired = _uiState.value.localMicDesired
        audioDiagnostics.setLocalMicForcedOff(
            forcedOff,
            desired,
        ) { enabled -> setLocalMicrophoneEnabled(enabled) }
        // Runs after the call returns, so the dump follows the change.
        dumpAudioPath(if (forcedOff) "localMicForcedOff" else "localMicRestored")
    }

    fun localIdentityOrNull(): String? = localIdentity

    fun hostIdentityOrNull(): String? = hostIdentity

    /**
     * Typed Nothing, so callers can use it in expression position, such as after an elvis
     * operator.
     */
    private fun rethrow(thrown: Throwable): Nothing {
        throw thrown
    }

    private data class GuestHostVideoSnapshot(
val participantPresent: Boolean,
val publicationPresent: Boolean,
val publicationSid: String?,
val subscribed: Boolean,
val trackReady: Boolean,
    )

    private data class HostVideoRepairCandidate(
val identity: String,
val needsRepair: Boolean,
val reason: HostVideoRepairPolicy.Reason,
    )
}
