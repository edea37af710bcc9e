package com.sysalix.app.feature.host

/**
 * Pure copy helpers for host emergency alert cards.
 */
object EmergencyAlertCopy {
    /** Display label for a known alert status, or null for any other value. */
    fun statusLabel(status: String): String? =
        when (status.trim().lowercase()) {
            "active" -> "Active"
            "acknowledged" -> "Acknowledged"
            "resolved" -> "Resolved"
            else -> null
        }

    /**
     * A blank name becomes "Guest" and an unknown status drops the label, e.g. ("  ", " ACTIVE ")
     * gives "Emergency · Guest · Active".
     */
    fun alertRow(memberName: String, status: String): String {
        val name = memberName.trim().ifBlank { "Guest" }
        val label = statusLabel(status)
        return if (label == null) {
            "Emergency · $name"
        } else {
            "Emergency · $name · $label"
        }
    }
}
