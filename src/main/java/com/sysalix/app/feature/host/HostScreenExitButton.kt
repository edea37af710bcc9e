/*
 * Draws the Exit button for the kiosk exit-PIN prompt. A click passes the entered PIN and a
 * callback to unlockKioskExit, then clears the PIN and hides the prompt. The callback finds the
 * hosting activity and feeds a kiosk transition result back to the view model.
 */
package com.sysalix.app.feature.host

import android.content.Context

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.sysalix.app.SysaLixApp
import com.sysalix.app.kiosk.KioskRuntimeState
import com.sysalix.app.kiosk.KioskTransitionResult
import com.sysalix.app.kiosk.findActivity

internal class HostScreenExitButton(
    private val viewModel: HostViewModel,
    private val context: Context,
    private val kioskState: State<KioskRuntimeState>,
    private val pin: MutableState<String>,
    private val showExitPin: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // pin.value is read as the argument before it is reset, so the typed PIN reaches
        // unlockKioskExit. The reset and hiding happen at click time, whenever the callback runs.
        TextButton(
            onClick = {
                viewModel.unlockKioskExit(pin.value) {
                    // kioskState is read inside the callback, so the failure result carries the
                    // flags that are current when it runs.
                    val activity = context.findActivity()
                    if (activity == null) {
                        // Without an activity the kiosk state cannot change; report the current state unchanged.
                        viewModel.applyKioskTransition(
                            KioskTransitionResult(
                                kind = KioskTransitionResult.Kind.Exit,
                                success = false,
                                lockTaskActive = kioskState.value.lockTaskActive,
                                maintenanceActive = kioskState.value.maintenanceActive,
                                message = "Could not change kiosk mode"
                            )
                        )
                    } else {
                        // When an activity is found, the app-wide kiosk policy performs the exit
                        // and its result is applied unchanged.
                        viewModel.applyKioskTransition(
                            SysaLixApp.get().kioskPolicy.exitKiosk(activity)
                        )
                    }
                }
                pin.value = ""
                showExitPin.value = false
            }
        ) {
            Text("Exit")
        }
    }
}
