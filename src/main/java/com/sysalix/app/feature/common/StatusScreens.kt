/*
 * Provides two centred status screens: a spinner with a message while connecting, and an error
 * view with a title, the message, a Retry button and an optional setup link. Both screens are
 * built on ScrollableInsetColumn with centred content, and each screen and button carries a test
 * tag so UI tests can find it. Neither screen holds state, so every action is handed back to the
 * caller through its callbacks.
 */
package com.sysalix.app.feature.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.sysalix.app.ui.theme.hvInk
import com.sysalix.app.ui.theme.hvMist
import com.sysalix.app.ui.theme.hvSignal
import com.sysalix.app.ui.theme.sysaLixTypography

@Composable
fun ConnectingScreen(message: String = "Connecting…") {
    ScrollableInsetColumn(
        modifier = Modifier.testTag("connecting_screen"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
        28.dp,
    ) {
        CircularProgressIndicator(color = hvSignal)
        Spacer(Modifier.height(20.dp))
        // Uses the default "Connecting…" unless the caller passes its own message.
        Text(message, color = hvMist, style = sysaLixTypography.bodyLarge)
    }
}

@Composable
fun ErrorScreen(
    message: String,
    onRetry: () -> Unit,
    onOpenSetup: (() -> Unit)? = null,
) {
    ScrollableInsetColumn(
        modifier = Modifier.testTag("error_screen"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
        28.dp,
    ) {
        Text(
            "SysaLix",
            style = sysaLixTypography.displayLarge,
        )
        Text(
            message,
            style = sysaLixTypography.bodyLarge,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        // Retry only invokes onRetry, so leaving this screen depends on the caller changing what
        // is shown.
        Button(
            onClick = onRetry,
            modifier = Modifier.testTag("error_retry"),
            colors = ButtonDefaults.buttonColors(containerColor = hvSignal),
        ) {
            Text("Retry", color = hvInk)
        }
        // The setup link appears only when a handler is given; with the default null, Retry is the
        // only action.
        onOpenSetup?.let { open ->
            TextButton(
                onClick = open,
                modifier = Modifier.testTag("error_open_setup"),
            ) {
                Text("Open setup", color = hvSignal)
            }
        }
    }
}
