package com.sysalix.app.kiosk

/**
 * Outcome of a kiosk transition for UI classification.
 */
data class KioskTransitionResult(
    val kind: Kind,
    val success: Boolean,
    val lockTaskActive: Boolean,
    val maintenanceActive: Boolean,
    val message: String,
) {
    /**
     * The requested direction, kept separate from whether it succeeded.
     */
    enum class Kind {
        Enter,
        Exit,
    }
}
