/*
 * Wraps GuestViewModel.toggleCameraMenu as a no-argument function for the camera dock control.
 */
package com.sysalix.app.feature.guest

internal class ToggleCameraMenuAction(private val viewModel: GuestViewModel) : () -> Unit { override fun invoke() { viewModel.toggleCameraMenu() } }
