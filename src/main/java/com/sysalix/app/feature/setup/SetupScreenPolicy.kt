package com.sysalix.app.feature.setup

/**
 * Debug tools need both a debug build and the expanded toggle.
 */
internal object SetupScreenPolicy {
    /** Developer-only tools (UID / device picker) render in debug builds when expanded. */
    fun showDebugDeviceTools(isDebugBuild: Boolean, developerToolsExpanded: Boolean): Boolean =
        isDebugBuild && developerToolsExpanded

    /**
     * Server-address field is developer-only and renders in debug builds only.
     */
    fun showServerAddressField(isDebugBuild: Boolean): Boolean = isDebugBuild

    /**
     * Developer tools toggle (UID / manual device list) is developer-only.
     */
    fun showDeveloperToolsToggle(isDebugBuild: Boolean): Boolean = isDebugBuild
}
