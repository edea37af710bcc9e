package com.sysalix.app.kiosk

import android.view.Window

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Show/hide system bars for kiosk phases.
 *
 * Status bar is always shown; nav bar is either hidden (transient by swipe) or shown.
 */
object KioskSystemBars {

    fun apply(window: Window, hideNavigationBars: Boolean) {
        val insets = WindowCompat.getInsetsController(window, window.decorView)
        // The status bar is shown in both branches, so a nav-bar change never hides it.
        insets.show(WindowInsetsCompat.Type.statusBars())

        if (hideNavigationBars) {
            insets.hide(WindowInsetsCompat.Type.navigationBars())
            // A swipe reveals the nav bar only briefly. It then hides again without a new apply
            // call.
            insets.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            insets.show(WindowInsetsCompat.Type.navigationBars())
            // Restores normal bar behaviour so a visible nav bar stays put.
            insets.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
        }
    }
}
