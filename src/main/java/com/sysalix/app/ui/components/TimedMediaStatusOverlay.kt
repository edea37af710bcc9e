/*
 * Shows a rounded chip with the remaining camera-off and audio-off countdowns, one row each, and
 * draws nothing when neither countdown is visible. Each raw input first goes through
 * TimedMediaCountdown.visibleRemaining, and a null result drops that row. The same remainingLine
 * text feeds both the visible rows and one combined content description on the column.
 */
package com.sysalix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.sysalix.app.feature.common.TimedMediaCountdown
import com.sysalix.app.ui.theme.HvTokens
import com.sysalix.app.ui.theme.sysaLixTypography
import com.sysalix.app.ui.theme.hvFoam
import com.sysalix.app.ui.theme.hvMist

/**
 * Compact Camera Off / Audio Off countdown chips, rendered only when at least one timed hide is active.
 */
@Composable
fun TimedMediaStatusOverlay(
    videoHiddenRemainingSeconds: Int?,
    audioHiddenRemainingSeconds: Int?,
    modifier: Modifier = Modifier,
) {
    val videoRemaining = TimedMediaCountdown.visibleRemaining(videoHiddenRemainingSeconds)
    val audioRemaining = TimedMediaCountdown.visibleRemaining(audioHiddenRemainingSeconds)
    // Returning early here means no empty chip is ever drawn.
    if (videoRemaining == null && audioRemaining == null) return

    Column(
        modifier = modifier
            .widthIn(min = 200.dp)
            .clip(HvTokens.chipShape)
            .background(HvTokens.audioOffChip)
            .padding(horizontal = 18.dp, vertical = 12.dp)
            .semantics(mergeDescendants = false) {
                // With both countdowns present, the description reads "Camera Off <line>. Audio
                // Off <line>"; with one, only that half appears.
                contentDescription = buildString {
                    if (videoRemaining != null) {
                        append("Camera Off ")
                        append(TimedMediaCountdown.remainingLine(videoRemaining))
                    }
                    // The separator is added only when both halves are present, so a single entry
                    // has no stray period.
                    if (videoRemaining != null && audioRemaining != null) append(". ")
                    if (audioRemaining != null) {
                        append("Audio Off ")
                        append(TimedMediaCountdown.remainingLine(audioRemaining))
                    }
                }
            },
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (videoRemaining != null) {
            TimedMediaStatusRow(
                label = "Camera Off",
                remainingSeconds = videoRemaining,
            )
        }
        if (audioRemaining != null) {
            TimedMediaStatusRow(
                label = "Audio Off",
                remainingSeconds = audioRemaining,
            )
        }
    }
}

/**
 * Lays out one label on the left and its formatted countdown on the right.
 */
@Composable
private fun TimedMediaStatusRow(
    label: String,
    remainingSeconds: Int,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight with fill false caps the label at the space left over, so a long label shrinks
        // instead of pushing the countdown out of the row.
        Text(
            text = label,
            style = sysaLixTypography.titleMedium,
            color = hvFoam,
            modifier = Modifier.weight(1f, fill = false),
        )
        Text(
            text = TimedMediaCountdown.remainingLine(remainingSeconds),
            style = sysaLixTypography.titleMedium,
            color = hvMist,
        )
    }
}
