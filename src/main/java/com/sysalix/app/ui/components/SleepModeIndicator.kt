/*
 * Draws the local status chips: a moon icon, a "Sleep Mode" chip built around it, and a row that
 * combines sleep, camera-off and audio-off chips. LocalStatusIndicators takes the three flags,
 * emits nothing when all are false, and otherwise lays out only the chips whose flags are set,
 * always in the order sleep, camera, audio.
 */
package com.sysalix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

import com.sysalix.app.R
import com.sysalix.app.ui.theme.HvTokens
import com.sysalix.app.ui.theme.sysaLixTypography
import com.sysalix.app.ui.theme.hvFoam
import com.sysalix.app.ui.theme.hvMist
import com.sysalix.app.ui.theme.hvSecondary

/**
 * The label defaults to "Sleep Mode" for standalone use. Pass null when a parent already carries
 * the label, so screen readers do not announce it twice.
 */
@Composable
fun SleepMoonIcon(
    modifier: Modifier = Modifier,
    tint: Color = hvMist,
    contentDescription: String? = "Sleep Mode",
) {
    Icon(
        painter = painterResource(R.drawable.ic_sleep_moon),
        contentDescription = contentDescription,
        modifier = modifier,
        tint = tint,
    )
}

@Composable
fun SleepModeIndicator(modifier: Modifier = Modifier) {
    // Modifier order matters here. The clip comes before the background so the fill takes the chip
    // shape. The padding comes after the background so the spacing sits inside the coloured area.
    Row(
        modifier =
            modifier
                .clip(HvTokens.chipShape)
                .background(HvTokens.audioOffChip)
                .padding(horizontal = 18.dp, vertical = 14.dp)
                .semantics { contentDescription = "Sleep Mode" },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The row already carries the description, so the icon stays unlabelled.
        SleepMoonIcon(
            modifier = Modifier.size(HvTokens.audioOffIcon),
            tint = hvSecondary,
            contentDescription = null,
        )
        Text(
            text = "Sleep Mode",
            color = hvFoam,
            style = sysaLixTypography.titleMedium,
        )
    }
}

@Composable
fun LocalStatusIndicators(
    sleepMode: Boolean,
    audioOff: Boolean,
    modifier: Modifier = Modifier,
    cameraOff: Boolean = false,
) {
    // Returning early avoids an empty Row that would still take up space in the caller's layout
    // when no flag is set.
    if (!sleepMode && !audioOff && !cameraOff)
        return

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(HvTokens.spaceSm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // For example, with sleepMode and audioOff true and cameraOff false, the row shows the
        // sleep chip and then the audio chip, separated by spaceSm.
        if (sleepMode) {
            SleepModeIndicator()
        }
        if (cameraOff) {
            CameraOffIndicator()
        }
        if (audioOff) {
            AudioOffIndicator()
        }
    }
}
