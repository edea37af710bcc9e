/*
 * Wraps app content in MaterialTheme with one fixed dark color scheme and the shared typography.
 * Outside layout preview, it also restyles the hosting Activity's system bars: a transparent
 * status bar with light icons and an opaque dark navigation bar. The color scheme and the scrim
 * are file-level values, so every screen under this theme sees the same palette.
 */
package com.sysalix.app.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

// The app uses a single dark color scheme regardless of the system theme.
private val SysaLixDarkColors = darkColorScheme(
    primary = hvSignal,
    onPrimary = hvVoid,
    primaryContainer = hvSignalDim,
    onPrimaryContainer = hvFoam,
    secondary = hvAmber,
    onSecondary = hvVoid,
    tertiary = hvAlert,
    background = hvVoid,
    onBackground = hvFoam,
    surface = hvInk,
    onSurface = hvFoam,
    surfaceVariant = hvPanel,
    onSurfaceVariant = hvMist,
    error = hvAlert,
    onError = hvFoam,
    outline = hvStroke,
)

/** Translucent scrim color. */
val overlayScrim = Color(0x990B1118)

@Composable
fun SysaLixTheme(content: @Composable () -> Unit) {
    @Suppress("UNUSED_EXPRESSION") isSystemInDarkTheme()
    val view = LocalView.current
    // Edit mode means a layout preview, where there is no real window to change, so the bar setup
    // is skipped.
    if (!view.isInEditMode) {
        SideEffect {
            // A context that is not directly an Activity leaves the system bars untouched.
            val activity = view.context as? Activity
            activity?.window?.let { w ->
                val insets = WindowCompat.getInsetsController(w, view)
                insets.isAppearanceLightStatusBars = false
                w.statusBarColor = android.graphics.Color.TRANSPARENT
                // Same RGB as overlayScrim, but fully opaque.
                w.navigationBarColor = android.graphics.Color.parseColor("#0B1118")
            }
        }
    }
    MaterialTheme(
        colorScheme = SysaLixDarkColors.copy(background = hvVoid),
        typography = sysaLixTypography,
        content = content,
    )
}
