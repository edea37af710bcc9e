/*
 * A zero-argument callback that forwards each call to the view model's callFocusedGuest.
 */
package com.sysalix.app.feature.host

internal class HostDockCallFocusedGuest(
    private val viewModel: HostViewModel
) : () -> Unit by { viewModel.callFocusedGuest() }
