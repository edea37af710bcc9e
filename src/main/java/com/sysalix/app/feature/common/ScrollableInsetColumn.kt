/*
 * Wraps a scrolling Column in a BoxWithConstraints so that the Column's minimum height equals the
 * height left after the safe-drawing insets. Short content can therefore be arranged within the
 * full screen, while tall content scrolls.
 */
package com.sysalix.app.feature.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.sysalix.app.ui.theme.HvTokens

/**
 * A full-screen column kept clear of the system bars that scrolls when its content is taller than
 * the screen. It is at least as tall as the screen, so [verticalArrangement] still centres short
 * content.
 */
@Composable
fun ScrollableInsetColumn(
    modifier: Modifier = Modifier,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    contentPadding: Dp = HvTokens.spaceXl,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The insets are applied on the Box, so maxHeight inside it already excludes system bars and
    // cutouts, and the minimum height below matches the visible area.
    BoxWithConstraints(modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
        // heightIn comes after verticalScroll, so the minimum applies to the scrolled content
        // rather than the viewport. padding comes after heightIn, so the padding sits inside that
        // minimum height instead of adding to it and forcing a scroll on short content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight)
                .padding(contentPadding),
            horizontalAlignment = horizontalAlignment,
            verticalArrangement = verticalArrangement,
            content = content,
        )
    }
}
