/*
 * Renders a full-width emergency banner whose opacity pulses endlessly between 0.82 and 1, over a
 * centered two-line title and subtitle taken from EmergencyIncomingLabels, with one accessibility
 * description that joins both lines.
 */
package com.sysalix.app.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import com.sysalix.app.ui.theme.HvTokens
import com.sysalix.app.ui.theme.sysaLixTypography
import com.sysalix.app.ui.theme.hvFoam
import com.sysalix.app.ui.theme.hvMist

@Composable
fun EmergencyIncomingBanner(modifier: Modifier = Modifier) {
    // The transition is remembered, so the pulse keeps running across recompositions and restarts
    // only when the banner leaves composition and enters again.
    val pulse = rememberInfiniteTransition(label = "emergency-pulse")
    // Reverse mode eases from 0.82 to 1 over 1,600 ms and back again, so one full pulse takes
    // 3,200 ms and never jumps from 1 straight back to 0.82.
    val pulseAlpha by pulse.animateFloat(
        initialValue = 0.82f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1_600, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "emergency-alpha",
    )

    // Alpha comes before background, so the fill and both text lines fade together; padding comes
    // after background, so the fill also covers the padded area.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .alpha(pulseAlpha)
            .background(HvTokens.emergencyBannerFill)
            .padding(horizontal = HvTokens.spaceLg, vertical = HvTokens.spaceMd)
            .semantics {
                // Gives the column a description that joins both labels, for example "EMERGENCY.
                // HOST EMERGENCY".
                contentDescription = "${EmergencyIncomingLabels.TITLE}. ${EmergencyIncomingLabels.SUBTITLE}"
            },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(HvTokens.spaceXs),
    ) {
        Text(
            text = EmergencyIncomingLabels.TITLE,
            style = sysaLixTypography.headlineMedium,
            color = hvFoam,
            textAlign = TextAlign.Center,
        )
        Text(
            text = EmergencyIncomingLabels.SUBTITLE,
            style = sysaLixTypography.titleSmall,
            color = hvMist,
            textAlign = TextAlign.Center,
        )
    }
}
