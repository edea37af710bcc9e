/*
 * Fixed English strings for the pause overlay. centralActions holds only the two five-minute
 * adjusters, and all() leaves out SUBTITLE and UNPAUSE.
 */
package com.sysalix.app.ui.components

object PauseOverlayLabels {
    const val TITLE = "PAUSED"
    const val SUBTITLE = "SysaLix is temporarily quiet"
    const val MINUS_FIVE = "\u22125 MIN"
    const val PLUS_FIVE = "+5 MIN"
    const val UNPAUSE = "UNPAUSE"

    /**
     * For example, "Kitchen" gives "Kitchen has paused SysaLix".
     */
    fun remoteDetail(remoteName: String): String = "$remoteName has paused SysaLix"

    fun centralActions(): List<String> = listOf(MINUS_FIVE, PLUS_FIVE)

    fun all(): List<String> = listOf(TITLE, MINUS_FIVE, PLUS_FIVE)
}
