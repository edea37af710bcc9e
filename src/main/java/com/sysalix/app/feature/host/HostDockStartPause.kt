/*
 * A zero-argument callback whose calls go to startPause, bound to the given view model.
 */
package com.sysalix.app.feature.host

internal class HostDockStartPause(private val viewModel: HostViewModel) : () -> Unit by viewModel::startPause
