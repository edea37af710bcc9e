package com.sysalix.app.ui.components

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Centers a popover horizontally above the anchor control, keeping it inside the window edges;
 * falls back to below the anchor when there is no room above.
 */
class DockPopoverAboveAnchor(
    private val gapPx: Int,
    private val edgePadPx: Int,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // The upper bound is raised to edgePadPx so coerceIn never gets max below min and throws.
        // With window 300, popup 320 and pad 8 the bound would be -28, so x becomes 8.
        val x = (anchorBounds.left + (anchorBounds.width - popupContentSize.width) / 2)
            .coerceIn(edgePadPx, (windowSize.width - popupContentSize.width - edgePadPx).coerceAtLeast(edgePadPx))
        var y = anchorBounds.top - popupContentSize.height - gapPx
        // Below the anchor, coerceAtLeast runs last, so a popup taller than the window is pinned
        // to the top pad.
        if (y < edgePadPx) {
            y = (anchorBounds.bottom + gapPx)
                .coerceAtMost(windowSize.height - popupContentSize.height - edgePadPx)
                .coerceAtLeast(edgePadPx)
        }
        return IntOffset(x, y)
    }
}
