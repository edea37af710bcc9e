/*
 * Sets the local camera and then the microphone, capturing any thrown exception as a failed
 * Result.
 */
package com.sysalix.app.media.livekit

import io.livekit.android.room.Room

internal suspend fun applyPublishFlagsResult(
    room: Room,
    camFinal: Boolean,
    micFinal: Boolean,
): Result<Boolean> = runCatching {
    room.localParticipant.setCameraEnabled(camFinal)
    // Only this call's Boolean becomes the success value.
    room.localParticipant.setMicrophoneEnabled(micFinal)
}
