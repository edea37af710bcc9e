/*
 * Keeps, per string key, the renderer and track last bound plus wall-clock times of the bind, the
 * first frame and the latest frame. onBound resets that entry and installs a frame listener that
 * stamps times and re-adds itself after each frame while it is still the entry's current listener;
 * onReleased and clear detach it. The query methods read these stamps, report 0 when nothing was
 * recorded, and judge repair or stall against HostVideoAttachPolicy only for the same track
 * instance. The map is concurrent, but Entry fields are written without locking by both onBound
 * and the frame callback.
 */
package com.sysalix.app.media.livekit

import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack
import java.util.concurrent.ConcurrentHashMap
import livekit.org.webrtc.EglRenderer

/**
 * Records bind and frame timestamps for each bound [TextureViewRenderer] so callers can tell
 * whether video frames are arriving.
 */
class DirectVideoRendererHealthTracker {
    private data class Entry(
        var renderer: TextureViewRenderer? = null,
        var track: VideoTrack? = null,
        var boundAtEpochMs: Long = 0L,
        var firstFrameAtEpochMs: Long = 0L,
        var lastFrameAtEpochMs: Long = 0L,
        var frameListener: EglRenderer.FrameListener? = null,
    )

    private val byKey = ConcurrentHashMap<String, Entry>()

    fun onBound(key: String, renderer: TextureViewRenderer, track: VideoTrack) {
        val entry = byKey.getOrPut(key) { Entry() }
        /**
         * getOrPut may return the previous bind's entry, so its listener is detached from the old
         * renderer before the renderer field is overwritten.
         */
        clearFrameListener(entry)
        entry.renderer = renderer
        entry.track = track
        entry.boundAtEpochMs = System.currentTimeMillis()
        entry.firstFrameAtEpochMs = 0L
        entry.lastFrameAtEpochMs = 0L
        /**
         * One-slot holder lets the lambda reach its own instance, which is only assigned after the
         * lambda exists.
         */
        val listenerRef = arrayOfNulls<EglRenderer.FrameListener>(1)
        val installed = EglRenderer.FrameListener { _ ->
            val listener = listenerRef[0] ?: return@FrameListener
            val current = byKey[key] ?: return@FrameListener
            // Identity checks drop frames from a renderer or track that has since been rebound
            // under this key.
            if (current.renderer !== renderer) return@FrameListener
            if (current.track !== track) return@FrameListener
            val now = System.currentTimeMillis()
            // onBound zeroes this, so the first frame is stamped once per bind.
            if (current.firstFrameAtEpochMs == 0L) {
                current.firstFrameAtEpochMs = now
            }
            current.lastFrameAtEpochMs = now
            val renderView = current.renderer ?: return@FrameListener
            // Once onBound or clearFrameListener has replaced or nulled the listener, a stale
            // listener stops re-adding itself after this frame.
            if (current.frameListener !== listener) return@FrameListener
            // Frame listeners fire once; re-register to keep observing frames.
            runCatching {
                renderView.addFrameListener(listener, 0f)
            }
        }
        listenerRef[0] = installed
        entry.frameListener = installed
        runCatching {
            // If adding fails, no frames are stamped, so needsFirstFrameRepair turns true after
            // the window.
            renderer.addFrameListener(installed, 0f)
        }
    }

    fun onReleased(key: String, renderer: TextureViewRenderer) {
        val entry = byKey[key] ?: return
        // A release from a renderer already replaced by a newer bind is ignored.
        if (entry.renderer !== renderer) return
        clearFrameListener(entry)
        // Two-argument remove deletes only if the key still maps to this exact entry.
        byKey.remove(key, entry)
    }

    fun hasFirstFrame(key: String): Boolean = (byKey[key]?.firstFrameAtEpochMs ?: 0L) > 0L

    fun ageSinceBindMs(key: String, nowEpochMs: Long): Long {
        val bound = byKey[key]?.boundAtEpochMs ?: 0L
        // Example: bound at 10_000 and now 10_500 gives 500; an entry never bound (as from
        // markFirstFrameForTests) gives 0, and a backward clock clamps to 0.
        if (bound <= 0L) return 0L
        return (nowEpochMs - bound).coerceAtLeast(0L)
    }

    fun lastFrameAgeMs(key: String, nowEpochMs: Long): Long {
        val lastFrame = byKey[key]?.lastFrameAtEpochMs ?: 0L
        if (lastFrame <= 0L) return 0L
        return (nowEpochMs - lastFrame).coerceAtLeast(0L)
    }

    fun isRendererBound(key: String, track: VideoTrack): Boolean =
        byKey[key]?.track === track

    /**
     * True while a TextureView surface is available and still attached to a window.
     */
    fun isSurfaceAlive(key: String): Boolean {
        val renderer = byKey[key]?.renderer ?: return false
        return renderer.isAvailable && renderer.isAttachedToWindow
    }

    fun needsFirstFrameRepair(key: String, track: VideoTrack, nowEpochMs: Long): Boolean {
        val entry = byKey[key] ?: return false
        if (entry.track !== track) return false
        if (entry.firstFrameAtEpochMs > 0L) return false
        if (entry.boundAtEpochMs <= 0L) return false
        // Example: bound at 1_000 with no frame and a window of W ms, this is true once now
        // reaches 1_000 + W.
        return (nowEpochMs - entry.boundAtEpochMs) >= HostVideoAttachPolicy.FIRST_FRAME_WINDOW_MS
    }

    /**
     * Asks [HostVideoAttachPolicy] whether frame flow for this bind has stalled.
     */
    fun isFrameFlowStalled(key: String, track: VideoTrack, nowEpochMs: Long): Boolean {
        val entry = byKey[key] ?: return false
        if (entry.track !== track) return false
        val hasFirstFrame = entry.firstFrameAtEpochMs > 0L
        return HostVideoAttachPolicy.mayAutoRepairStalledFrames(
            hadAnyFrame = hasFirstFrame,
            lastFrameAtMs = entry.lastFrameAtEpochMs,
            nowMs = nowEpochMs,
            firstFrameAtMs = entry.firstFrameAtEpochMs,
        )
    }

    fun markFirstFrameForTests(key: String, nowEpochMs: Long) {
        // Creates an entry with no renderer, so boundAt stays 0 and clearFrameListener does
        // nothing for it.
        val entry = byKey.getOrPut(key) { Entry() }
        entry.firstFrameAtEpochMs = nowEpochMs
        entry.lastFrameAtEpochMs = nowEpochMs
    }

    fun noteFrameForTests(key: String, nowEpochMs: Long) {
        val entry = byKey[key] ?: return
        entry.lastFrameAtEpochMs = nowEpochMs
    }

    fun isFrameFlowStalledForTests(key: String, nowEpochMs: Long): Boolean {
        val entry = byKey[key] ?: return false
        val hasFirstFrame = entry.firstFrameAtEpochMs > 0L
        return HostVideoAttachPolicy.mayAutoRepairStalledFrames(
            hadAnyFrame = hasFirstFrame,
            lastFrameAtMs = entry.lastFrameAtEpochMs,
            nowMs = nowEpochMs,
            firstFrameAtMs = entry.firstFrameAtEpochMs,
        )
    }

    fun clear() {
        byKey.values.forEach { entry -> clearFrameListener(entry) }
        byKey.clear()
    }

    private fun clearFrameListener(entry: Entry) {
        val renderer = entry.renderer ?: return
        val listener = entry.frameListener ?: return
        // Nulled before removal so a callback already running fails the check at the re-add step.
        entry.frameListener = null
        runCatching { renderer.removeFrameListener(listener) }
    }
}
