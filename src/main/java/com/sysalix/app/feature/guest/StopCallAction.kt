/*
 * Wraps GuestViewModel.stopCall as a no-argument function object for click handlers.
 */
package com.sysalix.app.feature.guest

internal class StopCallAction(private val viewModel: GuestViewModel) : () -> Unit { override fun invoke() { viewModel.stopCall() } }
