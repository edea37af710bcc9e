/*
 * Menu rows: enable, disable for 5, 10 or 30 minutes, or disable indefinitely.
 */
package com.sysalix.app.ui.components

enum class PrivacyDurationChoice {
    On,
    Off5,
    Off10,
    Off30,
    Off,
}
