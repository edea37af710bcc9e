/*
 * Wraps GuestViewModel.callHost as a no-argument function object for click handlers.
 */
package com.sysalix.app.feature.guest

internal class CallHostAction(private val viewModel: GuestViewModel) : () -> Unit { override fun invoke() { viewModel.callHost() } }
