/*
 * Wraps GuestViewModel.toggleAudioMenu as a no-argument function for the audio dock control.
 */
package com.sysalix.app.feature.guest

internal class ToggleAudioMenuAction(private val viewModel: GuestViewModel) : () -> Unit { override fun invoke() { viewModel.toggleAudioMenu() } }
