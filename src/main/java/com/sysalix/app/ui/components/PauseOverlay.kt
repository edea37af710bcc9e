/*
 * Renders two full-screen paused states in Compose: a local overlay that shows a countdown between
 * two buttons, and a remote placeholder that shows only a heading and a host-specific detail line.
 * Both draw the same top-to-bottom gradient and put one content description on the outer Box, so
 * accessibility services read each screen as a single phrase. The overlay keeps no state of its
 * own. The countdown comes only from the remaining parameter, so the caller must apply each
 * adjustment and recompose with the new value before the display changes.
 */
package com.sysalix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.sysalix.app.feature.common.formatPauseCountdown
import com.sysalix.app.ui.theme.HvTokens
import com.sysalix.app.ui.theme.sysaLixTypography
import com.sysalix.app.ui.theme.hvFoam
import com.sysalix.app.ui.theme.hvMist
import com.sysalix.app.ui.theme.hvPrimary

@Composable
fun PauseOverlay(
    remaining: Int? = null,
    onAdjustMinutes: (Int) -> Unit,
    modifier: Modifier = Modifier,
    /** Not used by this overlay. */
    onResume: (() -> Unit)? = null,
) {
    // A null remaining is treated as zero, so the formatter always receives an Int; for example,
    // null leads to formatPauseCountdown(0).
    val safeRemaining = (remaining ?: 0)
    val timeDisplay = formatPauseCountdown(safeRemaining)
    // The spoken label reuses the same formatted text that is drawn, so what is announced and what
    // is shown stay in step.
    val a11yLabel = "PAUSED $timeDisplay"

    // The semantics sit on the Box rather than on each Text, so the whole overlay is described by
    // a11yLabel.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        HvTokens.pauseGradientTop,
                        HvTokens.pauseGradientMid,
                        hvPrimary.copy(alpha = 0.28f),
                        Color(0xE0080C12),
                    ),
                ),
            )
            .semantics { contentDescription = a11yLabel },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = HvTokens.space2xl, vertical = 0.dp),
            verticalArrangement = Arrangement.spacedBy(HvTokens.spaceXl),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "PAUSED",
                color = hvFoam,
                style = sysaLixTypography.headlineMedium,
                textAlign = TextAlign.Center,
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(HvTokens.spaceXl),
            ) {
                // The callback receives a signed change in minutes, -5 here and +5 on the
                // right-hand button, rather than a new total. The overlay does not change or bound
                // remaining itself.
                PauseControlButton(
                    label = "\u22125 MIN",
                    onClick = { onAdjustMinutes(-5) },
                )
                // The countdown sits between the two buttons, so the Row reads as decrease, time,
                // increase.
                Text(
                    text = timeDisplay,
                    color = hvFoam,
                    style = sysaLixTypography.displayLarge,
                    textAlign = TextAlign.Center,
                )
                PauseControlButton(
                    label = "+5 MIN",
                    onClick = { onAdjustMinutes(5) },
                )
            }
        }
    }
}

/**
 * Shows the paused state with no controls and no countdown. The host value feeds both the detail
 * line and the content description; for example, the default "Host" gives the description "PAUSED
 * Host".
 */
@Composable
fun RemotePausedPlaceholder(
    host: String = "Host",
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        HvTokens.pauseGradientTop,
                        HvTokens.pauseGradientMid,
                        hvPrimary.copy(alpha = 0.28f),
                        Color(0xE0080C12),
                    ),
                ),
            )
            .semantics { contentDescription = "PAUSED $host" },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = HvTokens.space2xl, vertical = 0.dp),
            verticalArrangement = Arrangement.spacedBy(HvTokens.spaceMd),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "PAUSED",
                color = hvFoam,
                style = sysaLixTypography.headlineMedium,
                textAlign = TextAlign.Center,
            )
            Text(
                text = PauseOverlayLabels.remoteDetail(host),
                color = hvMist,
                style = sysaLixTypography.titleMedium,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * The minimum width and height give short labels a large touch target. The clip comes before
 * background and clickable, so both the fill and the press indication follow controlShape. The
 * padding comes after clickable, so taps on the padded area still count.
 */
@Composable
private fun PauseControlButton(label: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .widthIn(min = 120.dp)
            .heightIn(min = HvTokens.pauseAdjustMin)
            .clip(HvTokens.controlShape)
            .background(Color(0x66303848))
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 22.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = hvFoam,
            style = sysaLixTypography.titleMedium,
            textAlign = TextAlign.Center,
        )
    }
}
