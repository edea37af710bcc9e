/*
 * Shows an Exit kiosk button that submits the typed PIN to the view model with a block that leaves
 * kiosk mode through the app's kiosk policy. The block needs the hosting Activity; if none is
 * found, it reports a failed transition instead. The PIN field and its dialog flag are reset on
 * every click.
 */
package com.sysalix.app.feature.guest

import android.content.Context

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.sysalix.app.SysaLixApp
import com.sysalix.app.kiosk.KioskRuntimeState
import com.sysalix.app.kiosk.KioskTransitionResult
import com.sysalix.app.kiosk.findActivity

@Composable
internal fun GuestExitKioskButton(
    viewModel: GuestViewModel,
    context: Context,
    kioskState: State<KioskRuntimeState>,
    pin: MutableState<String>,
    showExitPin: MutableState<Boolean>,
) {
    // kioskState is read inside the block, so the flags reflect the state when the block runs.
    val exit = remember(viewModel, context, kioskState) {
        {
            viewModel.unlockKioskExit(pin.value) {
                val activity = context.findActivity()
                // With no Activity, a failed Exit result is applied that carries over the current
                // lock-task and maintenance flags, so the recorded state stays as it was.
                if (activity == null) {
                    viewModel.applyKioskTransition(
                        KioskTransitionResult(
                            kind = KioskTransitionResult.Kind.Exit,
                            success = false,
                            lockTaskActive = kioskState.value.lockTaskActive,
                            maintenanceActive = kioskState.value.maintenanceActive,
                            message = "Could not change kiosk mode",
                        ),
                    )
                    // Leaves only this block; the reset steps below still run.
                    return@unlockKioskExit
                }
                viewModel.applyKioskTransition(SysaLixApp.get().kioskPolicy.exitKiosk(activity))
            }
            // Runs right after unlockKioskExit is called, not from inside its block.
            pin.value = ""
            showExitPin.value = false
        }
    }
    TextButton(onClick = exit) { Text("Exit kiosk") }
}
