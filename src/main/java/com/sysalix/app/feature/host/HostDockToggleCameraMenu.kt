/*
 * A zero-argument callback whose calls go to toggleCameraMenu, bound to the given view model.
 */
package com.sysalix.app.feature.host

internal class HostDockToggleCameraMenu(private val viewModel: HostViewModel) : () -> Unit by viewModel::toggleCameraMenu
