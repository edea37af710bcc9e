package com.sysalix.app.feature.host

/**
 * Invoking this calls dismissDockPopovers, the same as HostDockDismissPopovers5 and
 * HostDockDismissPopovers14.
 */
internal class HostDockDismissPopovers10(
    private val viewModel: HostViewModel
) : () -> Unit by { viewModel.dismissDockPopovers() }
