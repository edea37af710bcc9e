/*
 * Writes audio diagnostics to the Android log and builds readable strings: the AudioManager mode
 * and stream volumes, local publish and remote subscribe events, and a full LiveKit room snapshot.
 * No method here changes audio or room state; each one only reads and then logs or returns text.
 * When the AudioManager is missing, each reader either returns early, logs null or returns
 * "unknown". The room dump goes through the local publications first, then each remote participant
 * and its publications, and flags audio that is playing from a participant with the local
 * identity. modeName and deviceLabel turn framework values into text for the other methods.
 */
package com.sysalix.app.media.audio

import android.content.Context
import android.media.AudioManager
import android.util.Log
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track

/**
 * Zentralisierte Audio-Diagnose (Call/Notfall/Empfang).
 * Nur genau EIN Log-Tag ([TAG]).
 *
 * Es werden keine Tokens, LiveKit-Credentials oder Secrets geloggt.
 */
object SysaLixAudioDebug {

    /**
     * Every log call in this object uses this one tag, so filtering on it shows the whole audio
     * trace.
     */
    const val TAG = "SysaLixAudio"

    /** AudioManager-Modus, Musik-Aktivität und Mikro-Stummschaltung. */
    fun logMode(context: Context, label: String) {
        // The as? cast gives null when the service is absent or of another type, and then nothing
        // is logged at all.
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        Log.i(
            TAG,
            "$label mode=${modeName(am.mode)} musicActive=${am.isMusicActive} micMute=${am.isMicrophoneMute}"
        )
    }

    /** Lokales Publish-Ereignis. */
    fun logPublish(localIdentity: String?, kind: String, enabled: Boolean) {
        Log.i(TAG, "localPublish identity=$localIdentity kind=$kind enabled=$enabled")
    }

    /** Remote-Audio-Abo (Empfangs-Seite). */
    fun logRemoteAudioSubscribe(localIdentity: String?, remoteIdentity: String?, subscribed: Boolean, reason: String) {
        Log.i(
            TAG,
            "remoteAudio local=$localIdentity remote=$remoteIdentity subscribed=$subscribed reason=$reason"
        )
        // The error fires only for a non-blank local identity equal to the remote one, so a null
        // or blank local identity never triggers it, even if the remote identity is also null.
        if (!localIdentity.isNullOrBlank() && localIdentity == remoteIdentity) {
            Log.e(TAG, "BUG: subscribed audio identity matches LOCAL device identity")
        }
    }

    /**
     * Dumpt einen Live-Room-Snapshot für die Echo-Ursachenanalyse: Handler, lokale/remote
     * Publikationen, gemutet, Abo-Status, Track vorhanden, Identitäten sowie eine
     * ECHO-CANDIDATE-Warnung, wenn ein wiedergegebener Track der eigenen Identität
     * entspricht.
     */
    fun dumpRoomSnapshot(
        context: Context,
        room: Room?,
        localIdentity: String?,
        hostIdentity: String?,
        role: String,
        connectionLabel: String,
    ) {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        Log.i(
            TAG,
            "dump role=$role conn=$connectionLabel local=$localIdentity host=$hostIdentity mode=${am?.let { modeName(it.mode) }}"
        )
        // Without a room only the header line above is written; a missing AudioManager shows there
        // as mode=null.
        if (room == null) {
            Log.i(TAG, "dump room=null")
            return
        }
        val roomState = room.state
        val lp = room.localParticipant
        val remotes = room.remoteParticipants.size
        Log.i(TAG, "dump roomState=$roomState localParticipant=${lp.identity?.value} remoteCount=$remotes")
        val h = room.audioHandler
        // Only an AudioSwitchHandler gets its selected and available devices listed, each through
        // deviceLabel; any other handler is shown just by its simple class name.
        val handlerLabel = when (h) {
            is AudioSwitchHandler ->
                "AudioSwitchHandler selected=${h.selectedAudioDevice?.let(::deviceLabel)} available=[" +
                    h.availableAudioDevices.joinToString { deviceLabel(it) } + "] audioMode=${h.audioMode}"
            else -> h.javaClass.simpleName
        }
        Log.i(TAG, "dump audioHandler=$handlerLabel")
        // Lokale Publikationen.
        for (pub in lp.trackPublications.values) {
            Log.i(TAG, "dump LOCAL pub kind=${pub.kind} name=${pub.name} muted=${pub.muted} sid=${pub.sid}")
        }
        for (rp in room.remoteParticipants.values) {
            val rPubs = rp.trackPublications.values
            // isHost is also true when both the participant identity and hostIdentity are null,
            // whereas matchesLocal needs a non-blank localIdentity first.
            val isHost = rp.identity?.value == hostIdentity
            val matchesLocal = !localIdentity.isNullOrBlank() && rp.identity?.value == localIdentity
            Log.i(
                TAG,
                "dump REMOTE identity=${rp.identity?.value} name=${rp.name} isHost=${isHost} matchesLocal=${matchesLocal}"
            )
            for (pub in rPubs) {
                // A publication that is not a RemoteTrackPublication counts as not subscribed.
                val sub = (pub as? RemoteTrackPublication)?.subscribed == true
                val hasTrack = pub.track != null
                // Example: an audio publication that is subscribed, has a track and is not muted
                // gives true; the same track muted, or any video track, gives false.
                val playbackEnabled = pub.kind == Track.Kind.AUDIO && sub && hasTrack && !pub.muted
                Log.i(
                    TAG,
                    "dump REMOTE-TRACK identity=${rp.identity?.value} kind=${pub.kind} subscribed=$sub muted=${pub.muted} hasTrack=$hasTrack playbackEnabled=$playbackEnabled sid=${pub.sid}"
                )
                // For a track from the local identity the error line comes first, followed by the
                // ACTIVE-PLAYBACK line below, so an echo source appears in the log twice.
                if (pub.kind == Track.Kind.AUDIO && playbackEnabled && matchesLocal) {
                    Log.e(TAG, "ECHO-CANDIDATE: playing remote audio whose identity == LOCAL")
                }
                if (pub.kind == Track.Kind.AUDIO && playbackEnabled) {
                    Log.i(TAG, "ACTIVE-PLAYBACK identity=${rp.identity?.value} (this is a LiveKit remote audio path)")
                }
            }
        }
    }

    /**
     * Accepts Any? so callers can pass whatever handler they hold; null is rendered as the text
     * "null".
     */
    fun describeHandler(handler: Any?): String = when (handler) {
        is AudioSwitchHandler ->
            "AudioSwitchHandler mode=${handler.audioMode} selected=${handler.selectedAudioDevice?.let(::deviceLabel)}"
        null -> "null"
        else -> handler.javaClass.simpleName
    }

    /**
     * Modes not listed fall back to the raw number in the form mode=<value>.
     */
    fun modeName(mode: Int): String = when (mode) {
        AudioManager.MODE_NORMAL -> "MODE_NORMAL"
        AudioManager.MODE_RINGTONE -> "MODE_RINGTONE"
        AudioManager.MODE_IN_CALL -> "MODE_IN_CALL"
        AudioManager.MODE_IN_COMMUNICATION -> "MODE_IN_COMMUNICATION"
        else -> "mode=$mode"
    }

    /**
     * Only headsets carry their device name; earpiece and speakerphone are fixed labels, and other
     * types show their class name.
     */
    fun deviceLabel(device: AudioDevice): String = when (device) {
        is AudioDevice.BluetoothHeadset -> "BluetoothHeadset(${device.name})"
        is AudioDevice.WiredHeadset -> "WiredHeadset(${device.name})"
        is AudioDevice.Earpiece -> "Earpiece"
        is AudioDevice.Speakerphone -> "Speakerphone"
        else -> device.javaClass.simpleName
    }

    /** Lautstärken der Notification-, Alarm- und Voice-Call-Streams als Hinweis-String. */
    fun audioFocusHint(context: Context): String {
        // Each part reads current/maximum for its stream, for example notifVol=5/15.
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return "unknown"
        return "notifVol=${am.getStreamVolume(AudioManager.STREAM_NOTIFICATION)}/${am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)} " +
            "alarmVol=${am.getStreamVolume(AudioManager.STREAM_ALARM)}/${am.getStreamMaxVolume(AudioManager.STREAM_ALARM)} " +
            "voiceVol=${am.getStreamVolume(AudioManager.STREAM_VOICE_CALL)}/${am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)}"
    }
}
