package com.sysalix.app.feature.host

/**
 * Invoking this calls dismissDockPopovers, the same as HostDockDismissPopovers10 and
 * HostDockDismissPopovers14.
 */
internal class HostDockDismissPopovers5(
    private val viewModel: HostViewModel
) : () -> Unit by { viewModel.dismissDockPopovers() }
