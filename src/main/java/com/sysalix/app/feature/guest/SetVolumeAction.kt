/*
 * Wraps GuestViewModel.setVolume as an Int callback, such as a slider change handler.
 */
package com.sysalix.app.feature.guest

internal class SetVolumeAction(private val viewModel: GuestViewModel) : (Int) -> Unit { override fun invoke(value: Int) { viewModel.setVolume(value) } }
