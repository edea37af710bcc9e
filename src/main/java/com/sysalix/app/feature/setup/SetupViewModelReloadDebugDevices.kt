/*
 * Loads the debug device list into state, setting loadingDevices around the repository call.
 */
package com.sysalix.app.feature.setup

internal suspend fun SetupViewModel.reloadDebugDevicesNow() {
    _state.value = _state.value.copy(loadingDevices = true, error = null)
    try {
        val list = deviceRepository.listDevDevices()
        _state.value = _state.value.copy(
            loadingDevices = false,
            devices = list,
        )
    } catch (e: Exception) {
        // A failure empties the list instead of keeping stale devices, and uses a fixed hint when
        // the exception has no message.
        _state.value = _state.value.copy(
            loadingDevices = false,
            devices = emptyList(),
            error = e.message ?: "Could not load debug devices. Is Django DEBUG on?",
        )
    }
}
