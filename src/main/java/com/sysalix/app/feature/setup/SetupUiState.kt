/*
 * Holds the immutable setup screen state. Each update replaces it with a copy, and it starts with
 * the configured default backend URL and empty inputs.
 */
package com.sysalix.app.feature.setup

import com.sysalix.app.core.auth.SetupCode
import com.sysalix.app.core.config.AppConfig
import com.sysalix.app.domain.model.DevDeviceOption

data class SetupUiState(
    val loadingDevices: Boolean = false,
    val devices: List<DevDeviceOption> = emptyList(),
    val backendUrl: String = AppConfig.defaultBackendBaseUrl,
    val manualUid: String = "",
    val setupCode: String = "",
    val error: String? = null,
    val binding: Boolean = false,
    val enrolling: Boolean = false,
) {
    /**
     * False while enrolment is in flight, or until SetupCode judges the entered code complete.
     */
    val canSubmitSetupCode: Boolean
        get() = !enrolling && SetupCode.isComplete(setupCode)
}
