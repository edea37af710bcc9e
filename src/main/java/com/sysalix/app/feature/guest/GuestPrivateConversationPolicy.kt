/*
 * Shows the host in a private conversation only outside grid view, when the focus is on another
 * member.
 */
package com.sysalix.app.feature.guest

object GuestPrivateConversationPolicy {
    fun showHostInPrivateConversation(
        isGrid: Boolean,
        focusedMemberId: String?,
        selfMemberId: String?,
    ): Boolean {
        if (isGrid) return false
        // A null or blank id gives false.
        val focused = focusedMemberId?.takeIf { it.isNotBlank() } ?: return false
        val self = selfMemberId?.takeIf { it.isNotBlank() } ?: return false
        return focused != self
    }
}
