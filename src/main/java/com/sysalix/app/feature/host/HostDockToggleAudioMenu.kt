/*
 * A zero-argument callback whose calls go to toggleAudioMenu, bound to the given view model.
 */
package com.sysalix.app.feature.host

internal class HostDockToggleAudioMenu(private val viewModel: HostViewModel) : () -> Unit by viewModel::toggleAudioMenu
