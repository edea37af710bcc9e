package com.sysalix.app.media.livekit

import io.livekit.android.room.Room

import kotlinx.coroutines.flow.collect

/**
 * Collects LiveKit Room events (participants, tracks, disconnected, etc.) for [created].
 */
internal suspend fun collectRoomEvents(
    created: Room,
    controller: LiveKitSessionController,
) {
    // Events are handled one at a time in order; this suspends until the flow ends or is
    // cancelled.
    created.events.events.collect { event ->
        controller.handleRoomEvent(event)
    }
}
