/*
 * Draws a full-screen box on the hvVoid background and shows ConnectingScreen with a fixed
 * starting message; it reads no state, so every call renders the same.
 */
package com.sysalix.app.feature.startup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.sysalix.app.feature.common.ConnectingScreen
import com.sysalix.app.ui.theme.hvVoid

@Composable
fun StartupScreen() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(hvVoid),
        contentAlignment = Alignment.TopStart,
    ) {
        ConnectingScreen("Starting SysaLix…")
    }
}
