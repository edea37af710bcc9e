/*
 * Models a HOST emergency call whose status and scope strings are compared case-insensitively.
 */
package com.sysalix.app.domain.model

/** Emergency call from the HOST. */
data class HostEmergencyCall(
  val id: String,
  val status: String,
  val scope: String = "GRID",
  val targetMemberId: String? = null,
  val expiresAt: String? = null,
  val answeringMemberId: String? = null,
  val answeringMemberName: String? = null,
) {
  /**
   * True for "pending" in any letter case.
   */
  val isPending: Boolean get() = status.equals("pending", ignoreCase = true)
  /**
   * Scope defaults to GRID, so this is true unless another scope is given.
   */
  val isGridScope: Boolean get() = scope.equals("GRID", ignoreCase = true)
}
