/*
 * Drives the setup screen through one MutableStateFlow of SetupUiState: field edits copy new
 * values in, while enrolment, debug-device loading and UID binding run in viewModelScope and set
 * their busy flags around repository calls. The backend URL field is normalised and stored only
 * when applied or before binding, so typing alone changes nothing stored. On success the caller's
 * onBound callback runs, and on failure a message is placed in state.
 */
package com.sysalix.app.feature.setup

import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.sysalix.app.SysaLixApp
import com.sysalix.app.core.auth.DeviceIdentityStore
import com.sysalix.app.core.auth.SetupCode
import com.sysalix.app.core.ui.UserFacingErrors
import com.sysalix.app.data.repository.DeviceRepository
import com.sysalix.app.data.repository.SysaLixRepository

import java.net.URI

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SetupViewModel : ViewModel() {
    private val app = SysaLixApp.get()
    internal val deviceRepository: DeviceRepository = app.deviceRepository
    private val repository: SysaLixRepository = app.repository
    private val identityStore = app.identityStore

    /**
     * Seeded from the stored backend URL rather than the AppConfig default, so a saved URL
     * reappears in the field.
     */
    internal val _state = MutableStateFlow(
        SetupUiState(backendUrl = identityStore.getBackendBaseUrl()),
    )
    val state: StateFlow<SetupUiState> = _state.asStateFlow()

    fun onBackendUrlChange(value: String) {
        _state.value = _state.value.copy(backendUrl = value)
    }

    /**
     * Persists synchronously before the reload coroutine is launched, so the stored URL is already
     * updated when the list request starts.
     */
    fun applyBackendUrlAndReload() {
        persistBackendUrlFromField()
        reloadDebugDevices()
    }

    /**
     * Input is filtered through SetupCode, and any earlier error is cleared as the user types.
     */
    fun onSetupCodeChange(value: String) {
        _state.value = _state.value.copy(
            setupCode = SetupCode.constrainInput(value),
            error = null,
        )
    }

    fun enrol(onBound: () -> Unit) {
        val code = SetupCode.normalise(_state.value.setupCode)
        // Rejects without launching anything when the normalised code is not exactly
        // SetupCode.LENGTH long.
        if (code.length != SetupCode.LENGTH) {
            _state.value = _state.value.copy(error = "Enter the full 10-character setup code.")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(enrolling = true, error = null)
            // Only the host goes into the logs, not the full base URL.
            val host = safeEnrolHost(identityStore.getBackendBaseUrl())
            try {
                repository.enrol(code)
                app.accessMonitor.reset()
                Log.i(TAG, "Enrolment succeeded uid=${identityStore.getDeviceUid()} host=$host")
                // Clears the entered code on success so it does not stay in state.
                _state.value = _state.value.copy(enrolling = false, setupCode = "")
                onBound()
            } catch (e: Exception) {
                Log.w(
                    TAG,
                    "Enrolment failed host=$host path=/api/enrol/ ${UserFacingErrors.diagnosticDetail(e)}",
                )
                _state.value = _state.value.copy(
                    enrolling = false,
                    error = SetupEnrolmentErrors.message(e),
                )
            }
        }
    }

    fun reloadDebugDevices() {
        viewModelScope.launch { reloadDebugDevicesNow() }
    }

    fun onManualUidChange(value: String) {
        _state.value = _state.value.copy(manualUid = value)
    }

    fun bindUid(uid: String, onBound: () -> Unit) {
        viewModelScope.launch { bindUidAndFetch(uid.trim(), onBound) }
    }

    /**
     * Writes the normalised value back into the field so the UI shows what was stored.
     */
    internal fun persistBackendUrlFromField() {
        val normalized = DeviceIdentityStore.normalizeBaseUrl(_state.value.backendUrl)
        identityStore.setBackendBaseUrl(normalized)
        _state.value = _state.value.copy(backendUrl = normalized)
    }

    companion object {
        private const val TAG = "SysaLixEnrol"

        /**
         * runCatching absorbs URI syntax errors. A null or blank host falls back to the
         * placeholder, for example "example.com" with no scheme, which parses as a path.
         */
        internal fun safeEnrolHost(baseUrl: String): String =
            runCatching { URI(baseUrl).host }
                .getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?: "(invalid-base-url)"
    }
}
