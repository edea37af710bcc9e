package com.sysalix.app.feature.host

/**
 * Invoking this calls dismissDockPopovers on the view model bound at construction.
 */
internal class HostDockDismissPopovers(
    private val viewModel: HostViewModel
) : () -> Unit by { viewModel.dismissDockPopovers() }
