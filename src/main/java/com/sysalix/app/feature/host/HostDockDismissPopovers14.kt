package com.sysalix.app.feature.host

/**
 * Invoking this calls dismissDockPopovers, the same as HostDockDismissPopovers5 and
 * HostDockDismissPopovers10.
 */
internal class HostDockDismissPopovers14(
    private val viewModel: HostViewModel
) : () -> Unit by { viewModel.dismissDockPopovers() }
