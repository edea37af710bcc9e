package com.sysalix.app.ui.components

/** Two-line copy for the emergency incoming banner. */
object EmergencyIncomingLabels {
    /**
     * These strings are also joined into the banner's spoken content description.
     */
    const val TITLE: String = "EMERGENCY"
    const val SUBTITLE: String = "HOST EMERGENCY"
}
