package com.sysalix.app.feature.guest

/**
 * Behaves exactly like DismissDockPopoversAction, forwarding to dismissDockPopovers on the held
 * view model.
 */
internal class DismissDockPopoversSecondAction(private val viewModel: GuestViewModel) : () -> Unit { override fun invoke() { viewModel.dismissDockPopovers() } }
