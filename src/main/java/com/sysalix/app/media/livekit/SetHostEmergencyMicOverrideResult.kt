package com.sysalix.app.media.livekit

import io.livekit.android.room.Room

/** Enables the local microphone for the host emergency override, capturing any failure in the result. */
internal suspend fun setHostEmergencyMicOverrideResult(room: Room): Result<Boolean> =
    runCatching {
        // Any exception becomes a failed Result instead of reaching the caller.
        room.localParticipant.setMicrophoneEnabled(true)
    }
