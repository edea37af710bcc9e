/*
 * Wraps GuestViewModel.dismissDockPopovers as a no-argument function object for UI callbacks.
 */
package com.sysalix.app.feature.guest

internal class DismissDockPopoversAction(private val viewModel: GuestViewModel) : () -> Unit { override fun invoke() { viewModel.dismissDockPopovers() } }
