/*
 * A zero-argument callback whose calls go to toggleVolume, bound to the given view model.
 */
package com.sysalix.app.feature.host

internal class HostDockToggleVolume(private val viewModel: HostViewModel) : () -> Unit by viewModel::toggleVolume
