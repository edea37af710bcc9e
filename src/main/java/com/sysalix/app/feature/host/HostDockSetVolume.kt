/*
 * An (Int) callback that passes each value unchanged to the bound view model's setVolume.
 */
package com.sysalix.app.feature.host

internal class HostDockSetVolume(private val viewModel: HostViewModel) : (Int) -> Unit by viewModel::setVolume
