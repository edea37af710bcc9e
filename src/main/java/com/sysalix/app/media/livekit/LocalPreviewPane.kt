/*
 * Shows the local camera preview for a LiveKit room. When it is disabled or lacks a room or track
 * it draws a placeholder; otherwise it builds one TextureViewRenderer per room and track pair,
 * attaches it to the track in a DisposableEffect, and hosts it mirrored in an AndroidView.
 */
package com.sysalix.app.media.livekit

import android.view.ViewGroup
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.sysalix.app.ui.components.CameraOffPlaceholder
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack
import livekit.org.webrtc.RendererCommon

@Composable
fun LocalPreviewPane(
    room: Room?,
    track: VideoTrack?,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // If any of these checks fails, the 28.dp placeholder is drawn and no renderer or effect is
    // set up in this composition.
    if (!enabled || room == null || track == null) {
        CameraOffPlaceholder(modifier, 28.dp)
        return
    }

    // Keyed on room and track, so a new pair creates a fresh renderer, which in turn restarts the
    // effect below.
    val renderer = remember(room, track) {
        TextureViewRenderer(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
        }
    }

    // The renderer is initialised before addRenderer. On dispose it is detached from the track
    // before release, and exceptions from each step are swallowed.
    DisposableEffect(renderer) {
        room.initVideoRenderer(renderer)
        renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        track.addRenderer(renderer)
        onDispose {
            runCatching { track.removeRenderer(renderer) }
            runCatching { renderer.release() }
        }
    }

    // The key forces a new AndroidView when the renderer changes, because factory runs only once
    // per view instance.
    key(renderer) {
        AndroidView(
            factory = { renderer },
            modifier = modifier
                .fillMaxSize()
                .clipToBounds()
                // mirror the preview horizontally
                .graphicsLayer { scaleX = -1f },
            update = {
                it.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            },
        )
    }
}
