/*
 * Emergency record whose memberId is optional and defaults to null.
 */
package com.sysalix.app.domain.model

data class EmergencyItem(
    val id: String,
    val memberName: String,
    val status: String,
    val memberId: String? = null,
) {
    /**
     * Recomputed on each read; "ACTIVE" also matches.
     */
    val isActive: Boolean get() = status.equals("active", ignoreCase = true)
}
