/*
 * Keeps one TextureViewRenderer per continuity key so a remote video view survives Compose leaving
 * and re-entering the hierarchy. obtain creates the view, and ensureBound then wires a room and
 * track into it. A destructive bind also arms a frame listener that timestamps decoded frames, and
 * the health queries further down read those timestamps. Compose attach counts block eviction and,
 * on clear, decide whether a renderer is released at once or parked in the retired set until
 * onComposeDetach releases it. Test helpers put a sentinel identity in place of a real VideoTrack.
 */
package com.sysalix.app.media.livekit

import android.content.Context
import android.util.Log
import android.view.ViewGroup
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import livekit.org.webrtc.EglRenderer

/**
 * Pool of [TextureViewRenderer]s keyed by continuity key, reused across compose attach/detach.
 *
 * See [HostVideoAttachPolicy] for when a bind must resink the renderer.
 */
class RemoteVideoRendererPool {

  /**
   * Per-key state. A timestamp of 0 means not recorded. The frame timestamps are volatile because
   * the frame listener callback writes them while the query methods read them. testBoundIdentity,
   * when set, takes precedence over track in boundIdentityMatches.
   */
  private data class Entry(
    val renderer: TextureViewRenderer,
    var room: Room? = null,
    var track: VideoTrack? = null,
    val composeAttachCount: AtomicInteger = AtomicInteger(0),
    var boundAtEpochMs: Long = 0L,
    @Volatile var firstFrameAtEpochMs: Long = 0L,
    @Volatile var lastFrameAtEpochMs: Long = 0L,
    var frameListener: EglRenderer.FrameListener? = null,
    /** Incremented on each destructive resink/bind. */
    var bindGeneration: Long = 0L,
    /** Count of destructive resinks. */
    val destructiveResinkCount: AtomicLong = AtomicLong(0L),
    /** Test-only bound identity when [track] is null. */
    var testBoundIdentity: Any? = null,
  )

  private val entries = ConcurrentHashMap<String, Entry>()
  /**
   * Renderers that clear removed from the pool while Compose still had them attached. They are
   * released only by a later onComposeDetach with the same renderer.
   */
  private val retired = Collections.newSetFromMap(ConcurrentHashMap<TextureViewRenderer, Boolean>())
  /**
   * Bumped once per clear, after every entry has been handled.
   */
  private val _generation = MutableStateFlow(0)

  /**
   * Each release path increments releaseCount before calling release, and clear increments
   * retireCount for each renderer it parks.
   */
  private val createCount = AtomicLong(0L)
  private val retireCount = AtomicLong(0L)
  private val releaseCount = AtomicLong(0L)

  /** Increments on each [clear]. */
  val generation: StateFlow<Int> = _generation.asStateFlow()

  /**
   * Creates the view only on the first call for a key and returns the same instance afterwards.
   * The view is not bound to anything until ensureBound runs for the same key. A blank key throws
   * IllegalArgumentException.
   */
  fun obtain(continuityKey: String, context: Context): TextureViewRenderer {
    require(continuityKey.isNotBlank()) { "continuityKey required" }
    /**
     * Set only inside the getOrPut lambda, which runs only when the key is absent, so creation is
     * logged once.
     */
    var isNewEntry = false
    val entry = entries.getOrPut(continuityKey) {
      isNewEntry = true
      val renderer = TextureViewRenderer(context)
      renderer.layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
      )
      Entry(renderer = renderer)
    }
    if (isNewEntry) {
      createCount.incrementAndGet()
      Log.i(
        "SysaLixMedia",
        "renderer_create guest=$continuityKey rendererId=${System.identityHashCode(entry.renderer)} reason=obtain",
      )
    }
    return entry.renderer
  }

  /**
   * Bind [track] on [room] to the pooled renderer.
   *
   * @param remount true only when this is part of a genuine foreground remount (not bootstrap);
   *   reuse and first bind must pass false.
   * @param nowEpochMs host clock for first-frame auto-repair baseline.
   */
  fun ensureBound(
    continuityKey: String,
    room: Room,
    track: VideoTrack,
    remount: Boolean = false,
    nowEpochMs: Long = System.currentTimeMillis(),
    reason: String = if (remount) "remount" else "bind",
  ) {
    // A key without an entry is silently ignored, so obtain must run first.
    val entry = entries[continuityKey] ?: return
    val previous = entry.track
    val mustRemove = HostVideoAttachPolicy.mustRemovePreviousRenderer(previous, track)
    // Rewire when the room changes or on a destructive resink (first bind, track switch, remount).
    val rewireRoom = entry.room !== room
    // Examples: a first bind has previous == null, so it is destructive. If the same track is
    // rebound on the same room with remount false and the policy does not demand removal, nothing
    // here runs. Only the fields are reassigned, and the existing listener and timestamps stay as
    // they are.
    val destructiveResink = mustRemove || remount || previous == null

    if (rewireRoom || destructiveResink) {
      // Failures are swallowed, so the bind continues and the room is still recorded.
      runCatching { room.initVideoRenderer(entry.renderer) }
      entry.room = room
    }

    // Detaches the old sink and wipes the last drawn image so a stale frame from the previous
    // track is not left on screen.
    if (destructiveResink && previous != null) {
      runCatching { previous.removeRenderer(entry.renderer) }
      runCatching { entry.renderer.clearImage() }
    }
    // A non-destructive bind never adds the renderer again, so the existing sink is not registered
    // twice.
    if (HostVideoAttachPolicy.mustAddRendererOnBind(track) && destructiveResink) {
      runCatching { track.addRenderer(entry.renderer) }
    }
    entry.track = track
    // A real bind drops any test sentinel so identity checks fall back to track.
    entry.testBoundIdentity = null

    // Order matters. noteFreshBind raises bindGeneration and zeros the timestamps before the
    // listener captures that generation. Otherwise the new listener would reject every frame as
    // belonging to an older bind.
    if (destructiveResink) {
      entry.destructiveResinkCount.incrementAndGet()
      noteFreshBind(entry, nowEpochMs)
      installFirstFrameListener(continuityKey, entry)
      val logReason = when {
        remount -> "renderer_rebind"
        mustRemove -> "renderer_rebind"
        else -> "renderer_bind"
      }
      Log.i(
        "SysaLixMedia",
        "$logReason guest=$continuityKey reason=$reason trackChanged=$mustRemove remount=$remount " +
          "bindGen=${entry.bindGeneration} rendererId=${System.identityHashCode(entry.renderer)}",
      )
    }
  }

  /**
   * A non-remount bind, so an unchanged track on the same room keeps its sink. A missing key does
   * nothing.
   */
  fun rebindIfPresent(
    continuityKey: String,
    room: Room,
    track: VideoTrack,
    reason: String = "rebind_if_present",
  ) {
    if (!entries.containsKey(continuityKey)) return
    ensureBound(continuityKey, room, track, remount = false, nowEpochMs = System.currentTimeMillis(), reason = reason)
  }

  /**
   * remount = true makes the bind destructive even when the track and room are unchanged. It
   * removes and re-adds the sink, clears the image, and resets the first-frame baseline.
   */
  fun forceResink(
    continuityKey: String,
    room: Room,
    track: VideoTrack,
    reason: String = "force_resink",
  ) {
    if (!entries.containsKey(continuityKey)) return
    ensureBound(continuityKey, room, track, remount = true, nowEpochMs = System.currentTimeMillis(), reason = reason)
  }

  /**
   * Only counted when an entry exists. An attach before obtain is lost.
   */
  fun onComposeAttach(continuityKey: String) {
    entries[continuityKey]?.composeAttachCount?.incrementAndGet()
  }

  /**
   * Decrements only when the renderer is the one pooled for the key, clamped at 0. For example, a
   * count of 1 followed by two detaches ends at 0, not -1.
   */
  fun onComposeDetach(continuityKey: String, renderer: TextureViewRenderer) {
    val entry = entries[continuityKey]
    if (entry != null && entry.renderer === renderer) {
      entry.composeAttachCount.updateAndGet { (it - 1).coerceAtLeast(0) }
    }
    // remove returns true only once per retired renderer, so a repeated detach cannot release it
    // twice.
    if (retired.remove(renderer)) {
      releaseCount.incrementAndGet()
      Log.i(
        "SysaLixMedia",
        "renderer_release guest=$continuityKey rendererId=${System.identityHashCode(renderer)} reason=compose_detach_retired",
      )
      runCatching { renderer.release() }
    }
  }

  /** Detach remote track sinks + clear surfaces; keep pooled renderers so guests can reuse views. */
  fun detachAllTracksAndClearFrames() {
    // Keeps room, bindGeneration and the pooled views. Because track becomes null, the next
    // ensureBound for each key is destructive (previous == null), which re-adds the sink and
    // re-arms the listener.
    entries.values.forEach { entry ->
      clearFrameListener(entry)
      entry.track?.let { track ->
        runCatching { track.removeRenderer(entry.renderer) }
      }
      runCatching { entry.renderer.clearImage() }
      entry.track = null
      entry.boundAtEpochMs = 0L
      entry.firstFrameAtEpochMs = 0L
      entry.lastFrameAtEpochMs = 0L
    }
  }

  fun retainKeys(activeKeys: Set<String>) {
    // Collects the stale keys into a list before evicting. Attached keys are skipped here, and
    // evict checks again.
    val stale = entries.keys.filter { it !in activeKeys && !isComposeAttached(it) }
    stale.forEach { evict(it) }
  }

  fun evict(continuityKey: String) {
    val entry = entries[continuityKey] ?: return
    // A renderer still attached in Compose is never evicted.
    if (isComposeAttached(continuityKey)) return
    // Two-argument remove deletes the mapping only if it still points to this entry.
    entries.remove(continuityKey, entry)
    clearFrameListener(entry)
    entry.track?.let { track ->
      runCatching { track.removeRenderer(entry.renderer) }
    }
    releaseCount.incrementAndGet()
    Log.i(
      "SysaLixMedia",
      "renderer_release guest=$continuityKey rendererId=${System.identityHashCode(entry.renderer)} reason=evict",
    )
    runCatching { entry.renderer.release() }
  }

  fun clear() {
    // Iterates over a snapshot of the keys. A null from remove means the key is already gone, and
    // that key is skipped.
    entries.keys.toList().forEach { key ->
      val entry = entries.remove(key) ?: return@forEach
      clearFrameListener(entry)
      entry.track?.let { track ->
        runCatching { track.removeRenderer(entry.renderer) }
      }
      runCatching { entry.renderer.clearImage() }
      entry.track = null
      entry.room = null
      entry.boundAtEpochMs = 0L
      entry.firstFrameAtEpochMs = 0L
      entry.lastFrameAtEpochMs = 0L
      // An attached view is retired instead of released, so it is not released while Compose still
      // shows it. onComposeDetach releases it later.
      if (entry.composeAttachCount.get() > 0) {
        retired.add(entry.renderer)
        retireCount.incrementAndGet()
        Log.i(
          "SysaLixMedia",
          "renderer_retire guest=$key rendererId=${System.identityHashCode(entry.renderer)} reason=session_clear",
        )
      } else {
        releaseCount.incrementAndGet()
        Log.i(
          "SysaLixMedia",
          "renderer_release guest=$key rendererId=${System.identityHashCode(entry.renderer)} reason=session_clear",
        )
        runCatching { entry.renderer.release() }
      }
    }
    // For example, a value of 0 becomes 1 after the first clear.
    val next = _generation.value + 1
    _generation.value = next
    Log.i("SysaLixMedia", "renderer_generation value=$next reason=session_clear")
  }

  fun hasRenderer(continuityKey: String): Boolean = entries.containsKey(continuityKey)

  fun isComposeAttached(continuityKey: String): Boolean =
    (entries[continuityKey]?.composeAttachCount?.get() ?: 0) > 0

  fun composeAttachCount(continuityKey: String): Int =
    entries[continuityKey]?.composeAttachCount?.get() ?: 0

  /**
   * Uses reference identity, not equals. A test sentinel, if set, is compared instead of the
   * track.
   */
  fun isBoundToTrack(continuityKey: String, track: Any): Boolean =
    boundIdentityMatches(continuityKey, track)

  /**
   * A missing key counts as not stale, whereas isBoundToTrack returns false for it.
   */
  fun isBindingStale(continuityKey: String, track: Any): Boolean {
    if (!entries.containsKey(continuityKey)) return false
    return !boundIdentityMatches(continuityKey, track)
  }

  fun hasFirstFrame(continuityKey: String): Boolean =
    (entries[continuityKey]?.firstFrameAtEpochMs ?: 0L) > 0L

  fun boundAtEpochMs(continuityKey: String): Long =
    entries[continuityKey]?.boundAtEpochMs ?: 0L

  fun bindGeneration(continuityKey: String): Long =
    entries[continuityKey]?.bindGeneration ?: 0L

  fun destructiveResinkCount(continuityKey: String): Long =
    entries[continuityKey]?.destructiveResinkCount?.get() ?: 0L

  /**
   * Returns 0 when the key was never bound. For example, bound at 1000 and now 1500 gives 500,
   * while now 900 gives 0 because of the clamp.
   */
  fun ageSinceBindMs(continuityKey: String, nowEpochMs: Long): Long {
    val boundAt = boundAtEpochMs(continuityKey)
    if (boundAt <= 0L) return 0L
    return (nowEpochMs - boundAt).coerceAtLeast(0L)
  }

  /** Host-local age since the last decoded frame; 0 if none has been recorded. */
  fun lastFrameAgeMs(continuityKey: String, nowEpochMs: Long): Long {
    val last = entries[continuityKey]?.lastFrameAtEpochMs ?: 0L
    if (last <= 0L) return 0L
    return (nowEpochMs - last).coerceAtLeast(0L)
  }

  /**
   * True only for the current binding that has had no frame yet. For example, with boundAt 1000
   * and windowMs 3000, now 4000 gives true and now 3999 gives false.
   */
  fun needsFirstFrameRepair(
    continuityKey: String,
    track: Any,
    nowEpochMs: Long,
    windowMs: Long = HostVideoAttachPolicy.FIRST_FRAME_WINDOW_MS,
  ): Boolean {
    val entry = entries[continuityKey] ?: return false
    if (!boundIdentityMatches(continuityKey, track)) return false
    if (entry.firstFrameAtEpochMs > 0L) return false
    val boundAt = entry.boundAtEpochMs
    if (boundAt <= 0L) return false
    return nowEpochMs - boundAt >= windowMs
  }

  /**
   * A missing key gives false: it is not stale, but it has no first frame and boundAt is 0. A
   * binding with no frame counts as healthy only while strictly inside FIRST_FRAME_WINDOW_MS of
   * the bind.
   */
  fun isRenderHealthy(continuityKey: String, track: Any, nowEpochMs: Long = System.currentTimeMillis()): Boolean {
    if (isBindingStale(continuityKey, track)) return false
    if (hasFirstFrame(continuityKey)) return true
    val boundAt = boundAtEpochMs(continuityKey)
    if (boundAt <= 0L) return false
    return nowEpochMs - boundAt < HostVideoAttachPolicy.FIRST_FRAME_WINDOW_MS
  }

  /**
   * True when the binding matches [track] and [HostVideoAttachPolicy] judges the frame flow stalled.
   */
  fun isFrameFlowStalled(
    continuityKey: String,
    track: Any,
    nowEpochMs: Long = System.currentTimeMillis(),
  ): Boolean {
    // The stall judgement is left entirely to the policy. 0 is passed for frame times that were
    // never recorded.
    val entry = entries[continuityKey] ?: return false
    if (!boundIdentityMatches(continuityKey, track)) return false
    return HostVideoAttachPolicy.mayAutoRepairStalledFrames(
      hadAnyFrame = entry.firstFrameAtEpochMs > 0L,
      lastFrameAtMs = entry.lastFrameAtEpochMs,
      nowMs = nowEpochMs,
      firstFrameAtMs = entry.firstFrameAtEpochMs,
    )
  }

  fun isSurfaceAlive(continuityKey: String): Boolean {
    val renderer = entries[continuityKey]?.renderer ?: return false
    // isAvailable reports whether the TextureView's SurfaceTexture exists, and both it and window
    // attachment are required.
    return renderer.isAvailable && renderer.isAttachedToWindow
  }

  /**
   * identityHashCode(null) is 0, so a missing key yields 0.
   */
  fun rendererIdentityHash(continuityKey: String): Int =
    System.identityHashCode(entries[continuityKey]?.renderer)

  fun trackIdentityHash(continuityKey: String): Int =
    entries[continuityKey]?.track?.let { System.identityHashCode(it) } ?: 0

  fun createCountForTests(): Long = createCount.get()

  fun generationValue(): Int = _generation.value

  /** True if binding this track/remount would be a destructive resink (test helper). */
  fun wouldDestructiveResink(continuityKey: String, track: Any, remount: Boolean): Boolean {
    val entry = entries[continuityKey] ?: return true
    val previous = entry.track ?: entry.testBoundIdentity
    val mustRemove = previous !== track
    return mustRemove || remount || previous == null
  }

  /**
   * Sets both the first and last timestamps so the stall and health checks see one frame.
   */
  fun markFirstFrameForTests(
    continuityKey: String,
    nowEpochMs: Long = System.currentTimeMillis(),
  ) {
    val entry = entries[continuityKey] ?: return
    entry.firstFrameAtEpochMs = nowEpochMs
    entry.lastFrameAtEpochMs = nowEpochMs
  }

  /** Simulate a later decoded frame without resink (test helper). */
  fun noteFrameForTests(continuityKey: String, nowEpochMs: Long) {
    entries[continuityKey]?.lastFrameAtEpochMs = nowEpochMs
  }

  fun setBoundAtForTests(continuityKey: String, boundAtEpochMs: Long) {
    entries[continuityKey]?.boundAtEpochMs = boundAtEpochMs
  }

  /** Simulate a bind for JVM tests (no LiveKit [Room]/[VideoTrack] required). */
  fun simulateBoundForTests(
    continuityKey: String,
    sentinel: Any,
    nowEpochMs: Long = System.currentTimeMillis(),
  ) {
    val entry = entries[continuityKey] ?: return
    entry.track = null
    entry.testBoundIdentity = sentinel
    noteFreshBind(entry, nowEpochMs)
  }

  /**
   * The number of retired renderers still waiting for their onComposeDetach.
   */
  fun retainedForComposeCount(): Int = retired.size

  private fun boundIdentityMatches(continuityKey: String, track: Any): Boolean {
    val entry = entries[continuityKey] ?: return false
    val bound = entry.testBoundIdentity
    if (bound != null) return bound === track
    return entry.track === track
  }

  /**
   * The increment is what invalidates listeners armed for earlier binds.
   */
  private fun noteFreshBind(entry: Entry, nowEpochMs: Long) {
    entry.bindGeneration++
    entry.boundAtEpochMs = nowEpochMs
    entry.firstFrameAtEpochMs = 0L
    entry.lastFrameAtEpochMs = 0L
  }

  private fun installFirstFrameListener(continuityKey: String, entry: Entry) {
    clearFrameListener(entry)
    val generation = entry.bindGeneration
    // A one-slot holder lets the lambda refer to itself, which it needs in order to compare itself
    // with entry.frameListener and re-register.
    val listenerHolder = arrayOfNulls<EglRenderer.FrameListener>(1)
    val listener = EglRenderer.FrameListener {
      val self = listenerHolder[0] ?: return@FrameListener
      val current = entries[continuityKey] ?: return@FrameListener
      // Frames are ignored after the key is evicted or cleared, after the key is re-created with a
      // new entry, or after a newer bind.
      if (current !== entry) return@FrameListener
      if (current.bindGeneration != generation) return@FrameListener
      val now = System.currentTimeMillis()
      if (current.firstFrameAtEpochMs == 0L) {
        current.firstFrameAtEpochMs = now
      }
      current.lastFrameAtEpochMs = now
      // Frame listeners fire once; re-register while this listener is still the current one
      // so every decoded frame is recorded.
      if (current.frameListener === self) {
        runCatching { current.renderer.addFrameListener(self, 0f) }
      }
    }
    listenerHolder[0] = listener
    entry.frameListener = listener
    runCatching { entry.renderer.addFrameListener(listener, 0f) }
  }

  /**
   * The field is nulled before removal, so a callback already in flight sees it is no longer
   * current and does not re-register itself.
   */
  private fun clearFrameListener(entry: Entry) {
    val listener = entry.frameListener ?: return
    entry.frameListener = null
    runCatching { entry.renderer.removeFrameListener(listener) }
  }
}
