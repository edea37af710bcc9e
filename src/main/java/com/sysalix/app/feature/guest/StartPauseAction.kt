/*
 * Wraps GuestViewModel.startPause as a no-argument function object for click handlers.
 */
package com.sysalix.app.feature.guest

internal class StartPauseAction(private val viewModel: GuestViewModel) : () -> Unit { override fun invoke() { viewModel.startPause() } }
