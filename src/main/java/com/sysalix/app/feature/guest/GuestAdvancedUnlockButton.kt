/*
 * Shows an Unlock button that submits the entered PIN for advanced settings, then clears the entry
 * and hides it.
 */
package com.sysalix.app.feature.guest

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun GuestAdvancedUnlockButton(viewModel: GuestViewModel, pin: MutableState<String>, showPin: MutableState<Boolean>) {
    // Keyed only on viewModel; pin.value is read at click time, so the latest entry is submitted.
    val unlock = remember(viewModel) {
        {
            viewModel.unlockAdvancedSettings(pin.value)
            // Reset runs right after the call, whatever the unlock outcome.
            pin.value = ""
            showPin.value = false
        }
    }
    TextButton(onClick = unlock) { Text("Unlock") }
}
