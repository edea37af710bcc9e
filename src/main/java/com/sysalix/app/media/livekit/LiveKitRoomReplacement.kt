package com.sysalix.app.media.livekit

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Serializes LiveKit room replacement under [Mutex]: releases the previous room and refuses to
 * connect while it is still open.
 */
public object LiveKitRoomReplacement {
    public class PreviousRoomStillOpen(message: String) : IllegalStateException(message)

    public suspend fun <T> replaceIf(
        lock: Mutex,
        replace: () -> Boolean,
        roomOpen: () -> Boolean,
        releasePrevious: suspend () -> Unit,
        connect: suspend () -> T,
    ): T? =
        lock.withLock {
            /**
             * Nothing is released when no replacement is wanted.
             */
            if (!replace()) return null
            releasePrevious()
            /**
             * Checked after release, so connect never runs beside an open room; the throw leaves
             * withLock, which unlocks.
             */
            if (roomOpen()) {
                throw PreviousRoomStillOpen(
                    "Refusing to connect: previous LiveKit room is still open",
                )
            }
            connect()
        }
}
