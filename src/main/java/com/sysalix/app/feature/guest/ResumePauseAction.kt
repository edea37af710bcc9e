/*
 * Wraps GuestViewModel.resumePause as a no-argument function object for click handlers.
 */
package com.sysalix.app.feature.guest

internal class ResumePauseAction(private val viewModel: GuestViewModel) : () -> Unit { override fun invoke() { viewModel.resumePause() } }
