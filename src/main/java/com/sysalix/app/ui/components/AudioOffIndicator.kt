/*
 * Draws a rounded chip with a line-drawn speaker crossed by a diagonal slash beside an "Audio Off"
 * label, and supplies the rule for when audio counts as off. The icon lives in a Canvas whose
 * coordinates are all fractions of the canvas size, so it scales with HvTokens.audioOffIcon. The
 * row carries an "Audio Off" content description for accessibility services. isAudioOffState is
 * separate from the composable, so callers decide whether to show the chip.
 */
package com.sysalix.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.sysalix.app.ui.theme.HvTokens
import com.sysalix.app.ui.theme.sysaLixTypography
import com.sysalix.app.ui.theme.hvFoam
import com.sysalix.app.ui.theme.hvMist
import com.sysalix.app.ui.theme.hvSecondary

/** Chip with a crossed-out speaker icon and an "Audio Off" label. */
@Composable
fun AudioOffIndicator(modifier: Modifier = Modifier) {
    Row(
        modifier =
            modifier
                .clip(HvTokens.chipShape)
                .background(HvTokens.audioOffChip)
                .padding(horizontal = 18.dp, vertical = 14.dp)
                .semantics {
                    contentDescription = "Audio Off"
                },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Canvas(
            modifier =
                Modifier
                    .size(HvTokens.audioOffIcon),
        ) {
            // Stroke width is 10% of the shorter side, so a 24 px canvas gets a 2.4 px outline.
            val stroke = Stroke(width = size.minDimension * 0.10f, cap = StrokeCap.Round)
            // Speaker body rectangle
            val left = size.width * 0.08f
            // A top at 32% and a height of 36% place the body between 32% and 68% of the height,
            // centred vertically.
            val top = size.height * 0.32f
            val bodyWidth = size.width * 0.28f
            val bodyHeight = size.height * 0.36f
            // Corners round by 20% of the body height.
            drawRoundRect(
                color = hvSecondary,
                topLeft = Offset(left, top),
                size = Size(bodyWidth, bodyHeight),
                cornerRadius = CornerRadius(0.2f * bodyHeight, 0.2f * bodyHeight),
                style = stroke,
            )
            // The upper edge of the cone runs from the body's top-right corner out to 52% across
            // and 18% down.
            drawLine(
                color = hvSecondary,
                start = Offset(left + bodyWidth, top),
                end = Offset(size.width * 0.52f, size.height * 0.18f),
                strokeWidth = stroke.width,
                cap = StrokeCap.Round,
            )
            // The lower edge mirrors the upper one, ending at 82% down, which is 18% from the
            // bottom.
            drawLine(
                color = hvSecondary,
                start = Offset(left + bodyWidth, top + bodyHeight),
                end = Offset(size.width * 0.52f, size.height * 0.82f),
                strokeWidth = stroke.width,
                cap = StrokeCap.Round,
            )
            // This vertical line at 52% joins both cone edges and closes the speaker's mouth.
            drawLine(
                color = hvSecondary,
                start = Offset(size.width * 0.52f, size.height * 0.18f),
                end = Offset(size.width * 0.52f, size.height * 0.82f),
                strokeWidth = stroke.width,
                cap = StrokeCap.Round,
            )
            // The slash is drawn after the speaker so it lies on top, and at 13% of the shorter
            // side it is wider than the outline.
            drawLine(
                color = hvFoam,
                start = Offset(size.width * 0.12f, size.height * 0.88f),
                end = Offset(size.width * 0.88f, size.height * 0.12f),
                strokeWidth = size.minDimension * 0.13f,
                cap = StrokeCap.Round,
            )
            // The same path, drawn thinner and translucent, sits inside the wider slash as a
            // highlight.
            drawLine(
                color = hvMist.copy(alpha = 0.4f),
                start = Offset(size.width * 0.12f, size.height * 0.88f),
                end = Offset(size.width * 0.88f, size.height * 0.12f),
                strokeWidth = size.minDimension * 0.05f,
                cap = StrokeCap.Round,
            )
        }
        Text(
            text = "Audio Off",
            color = hvFoam,
            style = sysaLixTypography.titleMedium,
        )
    }
}

/**
 * Audio counts as off when it is not wanted or when any remaining-seconds value exists, even zero;
 * only intent true with null remaining gives false.
 */
internal fun isAudioOffState(
    audioIntent: Boolean,
    audioRemainingSeconds: Int?,
): Boolean = !audioIntent || audioRemainingSeconds != null
