/*
 * Shows a remote LiveKit video track in Compose, or the placeholder text centered on an ink
 * background when room or track is null. With a pool and a non-blank keyId, the
 * TextureViewRenderer comes from the pool and is kept until the key or the pool's generation
 * changes. The pool hears of each attach and detach and binds the track itself. Otherwise a
 * renderer is built per room, track and revision, added to the track, optionally reported to the
 * health tracker, and released on dispose.
 */
package com.sysalix.app.media.livekit

import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.sysalix.app.ui.theme.sysaLixTypography
import com.sysalix.app.ui.theme.hvInk
import com.sysalix.app.ui.theme.hvMist
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack
import livekit.org.webrtc.RendererCommon

@Composable
fun RemoteVideoPane(
  room: Room?,
  track: VideoTrack?,
  placeholder: String,
  modifier: Modifier = Modifier,
  /** Stable subscriber identity; becomes the renderer cache key. */
  keyId: String? = null,
  pool: RemoteVideoRendererPool? = null,
  revision: Int = 0,
  /** Key under which the unpooled renderer is reported to the health tracker. */
  healthKey: String? = null,
  tracker: DirectVideoRendererHealthTracker? = null,
) {
  val context = LocalContext.current

  if (room == null || track == null) {
    Box(
      modifier = modifier.background(hvInk),
      contentAlignment = Alignment.Center,
    ) {
      Text(
        text = placeholder,
        color = hvMist,
        style = sysaLixTypography.bodyMedium,
      )
    }
    return
  }

  // A blank keyId counts as absent, so the unpooled path below is taken.
  val cacheKey = keyId?.takeIf { it.isNotBlank() }
  if (pool != null && cacheKey != null) {
    val poolGeneration by pool.generation.collectAsState()
    // Bumping the pool's generation drops this cached renderer and obtains a fresh one for the
    // same key.
    val renderer = remember(cacheKey, poolGeneration) {
      pool.obtain(cacheKey, context)
    }
    DisposableEffect(cacheKey, room, track, renderer) {
      pool.onComposeAttach(cacheKey)

      // An exception from init is swallowed so scaling and binding still run.
      runCatching { room.initVideoRenderer(renderer) }

      renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)

      val mustResinkCompose =
        HostVideoAttachPolicy.mustResinkOnComposeRemount()
      pool.ensureBound(
        continuityKey = cacheKey,
        room = room,
        track = track,
        remount = mustResinkCompose,
      )

      // The renderer is handed back to the pool on dispose rather than released, since the pool
      // keeps it.
      onDispose {
        pool.onComposeDetach(cacheKey, renderer)
      }
    }

    // Keying on key and generation rebuilds the AndroidView, so the factory runs again with the
    // new renderer.
    key(cacheKey, poolGeneration) {
      // A View may have only one parent, so the factory first detaches a pooled renderer from any
      // earlier container.
      AndroidView(
        factory = {
          (renderer.parent as? ViewGroup)?.removeView(renderer)
          renderer
        },
        modifier = modifier
          .fillMaxSize()
          .clipToBounds(),
        update = {
          it.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
          // Re-init native handles only when policy allows.
          if (HostVideoAttachPolicy.androidViewUpdateMustRebind()) {
            runCatching { room.initVideoRenderer(it) }
            pool.ensureBound(cacheKey, room, track, remount = false)
          }
        },
      )
    }
    return
  }

  // Changing revision forces a new renderer even when room and track are unchanged.
  val renderer = remember(room, track, revision) {
    TextureViewRenderer(context).apply {
      layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
      )
    }
  }

  DisposableEffect(renderer) {
    room.initVideoRenderer(renderer)
    renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
    track.addRenderer(renderer)
    val key = healthKey?.takeIf { it.isNotBlank() }
    if (key != null && tracker != null) {
      tracker.onBound(key, renderer, track)
    }
    // Each teardown step is wrapped separately, so one failure does not skip clearing, unbinding
    // or releasing.
    onDispose {
      if (key != null && tracker != null) tracker.onReleased(key, renderer)
      runCatching { renderer.clearImage() }
      runCatching { track.removeRenderer(renderer) }
      runCatching { renderer.release() }
    }
  }

  key(renderer) {
    AndroidView(
      factory = { renderer },
      modifier = modifier
        .fillMaxSize()
        .clipToBounds(),
      update = {
        it.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
      },
    )
  }
}
