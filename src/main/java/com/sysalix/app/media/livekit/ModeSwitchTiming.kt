/*
 * Measures how long a mode switch takes, as millisecond offsets from the moment begin is called,
 * and exports the result as string metadata. begin starts a new snapshot and replaces any earlier
 * one. markQualityRequested and markApiComplete then add offsets to it by copying, and do nothing
 * until begin has run. Each update is also written to an atomic reference, which latestOrNull
 * reads.
 */
package com.sysalix.app.media.livekit

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicReference

class ModeSwitchTiming {
    data class Snapshot(
        val direction: String,
        val memberId: String?,
        val startedAtElapsedMs: Long,
        val uiAppliedMs: Long? = null,
        val existingTrack: Boolean? = null,
        val qualityRequestedMs: Long? = null,
        val apiCompleteMs: Long? = null,
        val note: String? = null,
    ) {
        /**
         * Null fields are left out, and the absolute start time is never exported, so only the
         * relative offsets appear.
         */
        fun toMetadata(): Map<String, String> = buildMap {
            put("direction", direction)
            memberId?.let { put("member_id", it) }
            uiAppliedMs?.let { put("ui_switch_ms", it.toString()) }
            existingTrack?.let { put("existing_track", it.toString()) }
            qualityRequestedMs?.let { put("quality_request_ms", it.toString()) }
            apiCompleteMs?.let { put("api_complete_ms", it.toString()) }
            note?.let { put("note", it) }
        }
    }

    private var active: Snapshot? = null
    private val latest = AtomicReference<Snapshot?>(null)

    fun begin(
        direction: String,
        memberId: String?,
        existingTrack: Boolean,
    ): Snapshot {
        val snapshot = Snapshot(
            direction = direction,
            memberId = memberId,
            startedAtElapsedMs = SystemClock.elapsedRealtime(),
            uiAppliedMs = 0L,
            existingTrack = existingTrack,
            note = "optimistic_ui",
        )
        active = snapshot
        latest.set(snapshot)
        return snapshot
    }

    fun markQualityRequested() {
        val current = active ?: return
        val updated = current.copy(
            qualityRequestedMs = SystemClock.elapsedRealtime() - current.startedAtElapsedMs,
        )
        active = updated
        latest.set(updated)
    }

    fun markApiComplete() {
        val current = active ?: return
        val updated = current.copy(
            apiCompleteMs = SystemClock.elapsedRealtime() - current.startedAtElapsedMs,
        )
        active = updated
        latest.set(updated)
    }

    fun latestOrNull(): Snapshot? = latest.get()
}
