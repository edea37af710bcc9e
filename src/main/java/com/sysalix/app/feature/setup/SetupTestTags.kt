/*
 * Fixed tag strings that UI tests use to find setup-screen elements. Each value carries a "setup_"
 * prefix so the tags stay distinct from those of other screens.
 */
package com.sysalix.app.feature.setup

internal object SetupTestTags {
    const val ROOT = "setup_root"
    const val SERVER_ADDRESS = "setup_server_address"
    const val SETUP_CODE = "setup_code"
    const val ENROL_BUTTON = "setup_enrol_button"
    const val DEVELOPER_TOOLS_TOGGLE = "setup_developer_tools_toggle"
    const val DEVICE_LIST = "setup_device_list"
    const val CONTINUE_UID = "setup_continue_uid"
    const val DEVICE_UID = "setup_device_uid"
}
