/*
 * Fixed tag strings that tests can use to find parts of the settings drawer.
 */
package com.sysalix.app.ui.components

object SettingsDrawerTestTags {
    const val HEADER = "settings-drawer-header"
    const val CLOSE = "settings-drawer-close"
    const val BODY = "settings-drawer-body"
    const val IDENTITY_IDS = "settings-drawer-identity-ids"
}
