/*
 * Waits the given delay, then drops expired pending calls and reconciles the outbound call,
 * writing both back to the view model's UI state only if something changed. It then re-syncs
 * alerts and re-arms itself while any call remains.
 */
package com.sysalix.app.feature.host

import com.sysalix.app.media.audio.CallRingPolicy

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

class HostCallExpiryJob(private val nextMs: Long, private val viewModel: HostViewModel) {

    suspend fun run() {
        delay(nextMs)
        val livePending = CallRingPolicy.livePending(viewModel._ui.value.pendingCalls)
        val (outboundAfter, expiredBanner) =
            HostCallUiPolicy.reconcileOutbound(
                viewModel._ui.value.outboundCall,
                viewModel._ui.value.banner,
            )

        // A write happens only when the pending count or the outbound call changes; a banner
        // change alone is not written.
        if (livePending.size != viewModel._ui.value.pendingCalls.size ||
            outboundAfter != viewModel._ui.value.outboundCall
        ) {
            viewModel._ui.update {
                it.copy(
                    pendingCalls = livePending,
                    outboundCall = outboundAfter,
                    banner = expiredBanner,
                )
            }
        }

        viewModel.syncAlerts(livePending, viewModel._ui.value.emergencies)

        if (livePending.isNotEmpty() || outboundAfter != null) viewModel.armCallExpiry(livePending, outboundAfter)
    }
}
