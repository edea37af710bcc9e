/*
 * Turns a connection phase into the offline overlay shown during a session.
 * rememberReconnectDisplayPhase smooths phase changes, and its result can be passed as the phase
 * to SessionOfflinePanel. SessionOfflinePanel asks SessionConnectivityPolicy whether to draw
 * anything, what headline and detail text to show and whether to offer a retry. The panel keeps no
 * state of its own and hands retries back through onRetry.
 */
package com.sysalix.app.feature.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.sysalix.app.media.livekit.ConnectionPhase
import com.sysalix.app.media.livekit.SessionConnectivityPolicy
import com.sysalix.app.ui.theme.hvFoam
import com.sysalix.app.ui.theme.hvMist
import com.sysalix.app.ui.theme.hvSignal
import com.sysalix.app.ui.theme.HvTokens
import com.sysalix.app.ui.theme.sysaLixTypography

import kotlinx.coroutines.delay

@Composable
fun rememberReconnectDisplayPhase(actual: ConnectionPhase): ConnectionPhase {
    // Starts as the phase given on first composition; later changes to actual reach it only
    // through the effect below, so the returned value can lag actual.
    var displayed by remember { mutableStateOf(actual) }
    // Keyed on actual: a new phase cancels any pending delay and restarts, comparing the still-old
    // displayed phase against the newest one, so a brief flip that returns to the shown phase
    // never reaches the screen.
    LaunchedEffect(actual) {
        // Keep the previous phase on screen for a while before switching when the policy asks for it.
        if (SessionConnectivityPolicy.holdConnectedDisplay(displayed, actual)) {
            delay(SessionConnectivityPolicy.RECONNECTING_UI_DEBOUNCE_MS)
        }
        displayed = actual
    }
    return displayed
}

@Composable
fun SessionOfflinePanel(
    phase: ConnectionPhase,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    sdkResuming: Boolean = false,
) {
    // Emits nothing at all when the policy hides the chrome, so the panel can sit unconditionally
    // over other content.
    if (!SessionConnectivityPolicy.showOfflineChrome(phase)) return

    // Compact mode leaves sizing to the caller and draws a translucent canvas (alpha 0.86) with
    // 16dp vertical padding; otherwise it fills the parent with an opaque canvas and 28dp padding
    // all round.
    val panelModifier = modifier
        .then(if (!compact) Modifier.fillMaxSize() else Modifier)
        .background(HvTokens.canvas.copy(alpha = if (compact) 0.86f else 1f))
        .padding(horizontal = 28.dp, vertical = if (compact) 16.dp else 28.dp)
        .testTag("session_offline_panel")

    Column(
        modifier = panelModifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            text = SessionConnectivityPolicy.headline(phase),
            color = hvFoam,
            style = sysaLixTypography.headlineMedium,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = SessionConnectivityPolicy.detail(phase),
            color = hvMist,
            style = sysaLixTypography.bodyLarge,
            textAlign = TextAlign.Center,
        )
        // The policy decides from the phase and sdkResuming. sdkResuming defaults to false.
        if (SessionConnectivityPolicy.showRetry(phase, sdkResuming)) {
            Spacer(Modifier.height(16.dp))
            // Clicking only calls onRetry; any reconnect work is left to the caller.
            Button(
                onClick = onRetry,
                modifier = Modifier.testTag("session_offline_retry"),
                colors = ButtonDefaults.buttonColors(containerColor = hvSignal),
            ) { Text("Retry") }
        }
    }
}
