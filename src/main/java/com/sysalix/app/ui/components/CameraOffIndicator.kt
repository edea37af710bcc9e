/*
 * Draws a rounded chip that shows a camera-off glyph beside the label "Camera Off", with shape,
 * colours and icon size taken from shared theme tokens.
 */
package com.sysalix.app.ui.components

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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.sysalix.app.ui.theme.HvTokens
import com.sysalix.app.ui.theme.sysaLixTypography
import com.sysalix.app.ui.theme.hvFoam
import com.sysalix.app.ui.theme.hvSecondary

@Composable
fun CameraOffIndicator(modifier: Modifier = Modifier) {
    // The caller's modifier comes first in the chain, so any size or offset it sets applies before
    // clipping. Clipping before the background keeps the fill inside the chip shape, and the
    // padding then insets the content within that fill.
    Row(
        modifier = modifier
            .clip(HvTokens.chipShape)
            .background(HvTokens.audioOffChip)
            .padding(horizontal = 18.dp, vertical = 14.dp)
            .semantics { contentDescription = "Camera Off" },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The chip's background and icon size both reuse the audio-off tokens.
        DockGlyph(SysaLixDockIcon.CameraOff, hvSecondary, Modifier.size(HvTokens.audioOffIcon))
        Text(
            text = "Camera Off",
            style = sysaLixTypography.titleMedium,
            color = hvFoam,
        )
    }
}
