package com.sysalix.app.ui.components

/** Network and reachability signals — best-effort, not a guarantee of SysaLix server reachability. */
data class WifiStatusInfo(
    val networkLabel: String,
    val connectionLabel: String,
    val reachabilityLabel: String
)
