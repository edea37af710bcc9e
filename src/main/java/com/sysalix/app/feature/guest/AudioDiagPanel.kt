/*
 * Renders a debug panel that shows the latest audio diagnostic note and offers buttons to dump a
 * log, mute remote playback, force the local mic off or switch the audio route. The panel reads
 * state from AudioDiagnostics but never changes it. Every button only calls back to the caller, so
 * the shown state changes only if those callbacks update the diagnostics flow.
 */
package com.sysalix.app.feature.guest

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.sysalix.app.media.audio.AudioDiagState
import com.sysalix.app.media.audio.AudioDiagnostics
import com.sysalix.app.ui.theme.hvAmber
import com.sysalix.app.ui.theme.hvFoam
import com.sysalix.app.ui.theme.sysaLixTypography

@Composable
fun AudioDiagPanel(
    diagnostics: AudioDiagnostics,
    onDump: () -> Unit,
    onToggleRemoteMute: (Boolean) -> Unit,
    onToggleLocalMicOff: (Boolean) -> Unit,
    onSpeaker: () -> Unit,
    onEarpiece: () -> Unit,
    onHeadset: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Until the flow delivers a value, a default AudioDiagState() is shown, and collection follows
    // the lifecycle, so the panel stops collecting while it is not active.
    val state by diagnostics.state.collectAsStateWithLifecycle(AudioDiagState())
    // The 0xCC alpha byte makes the dark backdrop partly see-through, so the screen behind it
    // stays visible.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xCC1A1208))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text("DEBUG AUDIO DIAG", color = hvAmber, style = sysaLixTypography.labelLarge.copy(fontSize = 11.sp))
        // A blank or whitespace-only note shows the usage hint instead of an empty line.
        Text(
            state.lastNote.ifBlank { "Isolate echo: mute remote / force mic off / change route" },
            color = hvFoam,
            style = sysaLixTypography.bodyMedium.copy(fontSize = 11.sp),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            DiagBtn("Dump log", onDump)
            // Toggles send the inverse of the current state
            DiagBtn(if (state.remotePlaybackMuted) "Remote ON" else "Remote MUTE") {
                // With remote muted (true) the button reads "Remote ON", and a tap sends false.
                onToggleRemoteMute(!state.remotePlaybackMuted)
            }
            DiagBtn(if (state.localMicForcedOff) "Mic ON" else "Mic OFF") {
                onToggleLocalMicOff(!state.localMicForcedOff)
            }
        }
        // Route buttons pass no argument and their labels never change, because the state shown
        // here does not track the active route.
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            DiagBtn("Speaker", onSpeaker)
            DiagBtn("Earpiece", onEarpiece)
            DiagBtn("Headset", onHeadset)
        }
    }
}

@Composable
private fun DiagBtn(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text(label, color = hvFoam, style = sysaLixTypography.labelLarge.copy(fontSize = 10.sp))
    }
}
