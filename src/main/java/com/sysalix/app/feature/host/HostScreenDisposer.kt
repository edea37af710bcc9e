/*
 * Cleanup result for a DisposableEffect. When the effect is disposed, it detaches the lifecycle
 * observer and then cancels any emergency, giving the reason "dispose".
 */
package com.sysalix.app.feature.host

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class HostScreenDisposer(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val viewModel: HostViewModel
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        viewModel.cancelEmergency("dispose")
    }
}
