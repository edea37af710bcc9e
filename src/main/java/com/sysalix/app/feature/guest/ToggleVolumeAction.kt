/*
 * Wraps GuestViewModel.toggleVolume as a no-argument function object for click handlers.
 */
package com.sysalix.app.feature.guest

internal class ToggleVolumeAction(private val viewModel: GuestViewModel) : () -> Unit { override fun invoke() { viewModel.toggleVolume() } }
