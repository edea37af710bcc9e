/*
 * A zero-argument callback whose calls go to stopOutboundCall, bound to the given view model.
 */
package com.sysalix.app.feature.host

internal class HostDockStopOutboundCall(private val viewModel: HostViewModel) : () -> Unit by viewModel::stopOutboundCall
