/*
 * Records that connectivity is gone and reports a warning event; no reconnect is started from
 * here.
 */
package com.sysalix.app.media.livekit

internal fun LiveKitSessionController.handleNetworkLost() {
    networkAvailable = false
    eventReporter.report(
        code = "NETWORK_LOST",
        summary = "Network connectivity lost",
        category = "network",
        severity = "WARNING",
    )
}
