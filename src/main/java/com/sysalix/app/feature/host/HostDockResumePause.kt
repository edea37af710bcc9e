/*
 * A zero-argument callback whose calls go to resumePause, bound to the given view model.
 */
package com.sysalix.app.feature.host

internal class HostDockResumePause(private val viewModel: HostViewModel) : () -> Unit by viewModel::resumePause
