package com.sysalix.app.media.livekit

import com.sysalix.app.domain.model.MediaJoinInfo

import io.livekit.android.ConnectOptions
import io.livekit.android.room.Room

/**
 * Connects [room] with the URL and token from [join], with auto-subscribe off.
 */
internal suspend fun connectToRoom(
    room: Room,
    join: MediaJoinInfo,
) = room.connect(join.url, join.token, ConnectOptions(autoSubscribe = false))
