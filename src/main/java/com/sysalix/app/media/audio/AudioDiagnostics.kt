/*
 * Runs manual audio diagnostics against a LiveKit room and publishes each switch's outcome as an
 * AudioDiagState through a read-only StateFlow. Each action does its work on the room or the mic,
 * then records a human-readable note in lastNote and logs under one shared tag. Mic forcing keeps
 * state between calls: forcing off saves the caller's desired mic value, and releasing restores
 * it. Route changes look up the room's audio handler and select the first available device that
 * matches.
 */
package com.sysalix.app.media.audio

import android.content.Context
import android.util.Log

import com.twilio.audioswitch.AudioDevice

import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.room.Room

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Audio diagnostics — playback / mic / routing switches.
 * - setSpeakerMute: mutes remote playback via the LiveKit room
 * - local mic: publish forced off via the supplied applyMic callback
 * - routes: LiveKit-managed AudioSwitchHandler.selectDevice
 */
class AudioDiagnostics {
    private val _state = MutableStateFlow(AudioDiagState())
    val state: StateFlow<AudioDiagState> = _state.asStateFlow()

    /**
     * Mic value wanted just before a force-off; null means no force-off is pending.
     */
    private var savedMicDesired: Boolean? = null

    fun dumpNow(
        room: Room?,
        localIdentity: String?,
        hostIdentity: String?,
        role: String,
        contextLabel: String,
        appContext: Context,
    ) {
        SysaLixAudioDebug.dumpRoomSnapshot(
            appContext,
            room,
            localIdentity,
            hostIdentity,
            role,
            contextLabel,
        )
        Log.i(
            TAG,
            "diag state remoteMuted=${_state.value.remotePlaybackMuted} " +
                "micForcedOff=${_state.value.localMicForcedOff} route=${_state.value.routeLabel} " +
                "vols=${SysaLixAudioDebug.audioFocusHint(appContext)}",
        )
        _state.update { it.copy(lastNote = "Dumped to logcat (SysaLixAudio)") }
    }

    fun setRemotePlaybackMuted(room: Room?, muted: Boolean) {
        // A null room skips the mute call, but the state below still records the requested value.
        room?.setSpeakerMute(muted)
        _state.update {
            it.copy(
                remotePlaybackMuted = muted,
                lastNote = if (muted) {
                    "Remote playback MUTED — speak. If you still hear yourself → not LiveKit remote."
                } else {
                    "Remote playback restored"
                },
            )
        }
        Log.i(TAG, "diag setSpeakerMute=$muted")
    }

    suspend fun setLocalMicForcedOff(
        forcedOff: Boolean,
        currentlyDesired: Boolean,
        applyMic: suspend (Boolean) -> Unit,
    ) {
        if (forcedOff) {
            // Saved before muting so a later release can restore the caller's earlier choice
            // rather than the forced value.
            savedMicDesired = currentlyDesired
            applyMic(false)
        } else {
            // Example: forced off while desired was true, then released with currentlyDesired
            // false, so true is restored. With nothing saved, the current wish is used.
            val restore = savedMicDesired ?: currentlyDesired
            applyMic(restore)
            // Cleared so that a later release without a prior force-off falls back to
            // currentlyDesired.
            savedMicDesired = null
        }
        _state.update {
            it.copy(
                localMicForcedOff = forcedOff,
                lastNote = if (forcedOff) {
                    "Local mic PUBLISH forced OFF — remote Host audio still plays"
                } else {
                    "Local mic publish restored"
                },
            )
        }
        Log.i(TAG, "diag localMicForcedOff=$forcedOff")
    }

    fun selectSpeaker(room: Room?) {
        selectRoute(room, { it is AudioDevice.Speakerphone }, "speaker")
    }

    fun selectEarpiece(room: Room?) {
        selectRoute(room, { it is AudioDevice.Earpiece }, "earpiece")
    }

    fun selectBluetoothOrHeadset(room: Room?) {
        selectRoute(
            room,
            { it is AudioDevice.BluetoothHeadset || it is AudioDevice.WiredHeadset },
            "headset",
        )
    }

    /** Selects the first available device matching [prefer] and records [label] as the route. */
    private fun selectRoute(room: Room?, prefer: (AudioDevice) -> Boolean, label: String) {
        // The safe cast gives null both for a null room and for a handler of another type, and
        // both take the same early return.
        val handler = room?.audioHandler as? AudioSwitchHandler
        if (handler == null) {
            _state.update { it.copy(lastNote = "No AudioSwitchHandler") }
            return
        }
        // Takes the first match in the handler's list order, so for headset either Bluetooth or
        // wired may win.
        val target = handler.availableAudioDevices.firstOrNull(prefer)
        if (target == null) {
            _state.update { it.copy(lastNote = "Route $label not available") }
            Log.i(TAG, "diag route $label UNAVAILABLE")
            return
        }
        // routeLabel changes only here; the failure paths above update only lastNote and keep the
        // previous label.
        handler.selectDevice(target)
        _state.update { it.copy(routeLabel = label, lastNote = "Route → ${SysaLixAudioDebug.deviceLabel(target)}") }
        Log.i(TAG, "diag route selected=${SysaLixAudioDebug.deviceLabel(target)}")
    }

    companion object {
        private const val TAG = "SysaLixAudio"
    }
}
