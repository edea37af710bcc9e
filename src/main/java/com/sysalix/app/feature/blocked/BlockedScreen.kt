/*
 * Renders a full-screen notice that the device is blocked, showing the given reason centred under
 * the app name and heading. The screen keeps no state: retry and reset are passed back to the
 * caller through the two callbacks, and test tags mark the root and both buttons.
 */
package com.sysalix.app.feature.blocked

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.sysalix.app.feature.common.ScrollableInsetColumn
import com.sysalix.app.ui.theme.sysaLixTypography
import com.sysalix.app.ui.theme.hvMist
import com.sysalix.app.ui.theme.hvSignal

@Composable
fun BlockedScreen(reason: String, onRetry: () -> Unit, onReset: () -> Unit) {
    ScrollableInsetColumn(
        modifier = Modifier.testTag("blocked_screen"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
        contentPadding = 28.dp
    ) {
        Text("SysaLix", style = sysaLixTypography.displayLarge)
        Text("Device blocked", style = sysaLixTypography.headlineMedium)
                // Centred alignment and the hvMist colour set the caller's reason apart from the
                // two headings above it.
                Text(reason, style = sysaLixTypography.bodyLarge, color = hvMist, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        // Retry is the filled button in hvSignal colour, while reset is a plain text button below
        // it, so retry stands out.
        Button(onClick = onRetry, modifier = Modifier.testTag("blocked_retry"), colors = ButtonDefaults.buttonColors(containerColor = hvSignal)) {
            Text("RETRY")
        }
        TextButton(onClick = onReset, modifier = Modifier.testTag("blocked_reset")) {
            Text("Reset this device")
        }
    }
}
