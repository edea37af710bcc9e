package com.sysalix.app.feature.host

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.sysalix.app.devicehealth.DeviceEventReporter
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HostViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as SysaLixApp
    private val repository = app.repository
    private val liveKit = app.liveKitController
    private val eventReporter = DeviceEventReporter.from(application)

    private val _ui = MutableStateFlow(HostUiState())
    private var emergencyFingerDown = false
    private var emergencyLeaseJob: Job? = null
    private val emergencyMutex = Mutex()
    private var emergencySession = HostEmergencyPtt.Session()

    fun releaseEmergency() = stopEmergencyInternal("release")
    fun cancelEmergency(reason: String = "cancel") = stopEmergencyInternal(reason)

    private fun stopEmergencyInternal(reason: String) {
        val wasActive = emergencySession.phase != HostEmergencyPtt.Phase.Idle
        // A repeated release or cancel with no finger down and an idle session does nothing.
        if (!emergencyFingerDown && !wasActive) return
        emergencyFingerDown = false
        // Captured before beginStop so the async cleanup below can tell whether a newer emergency
        // session has started in the meantime.
        val stopGeneration = emergencySession.generation
        emergencySession = HostEmergencyPtt.beginStop(emergencySession)
        emergencyLeaseJob?.cancel()
        emergencyLeaseJob = null
        // Read before the UI state is cleared below, which nulls emergencyTransmission; the
        // session's id is the fallback.
        val transmissionId = _ui.value.emergencyTransmission?.id ?: emergencySession.transmissionId
        reportPtt("PTT_STOP_REQUESTED", reason, emergencySession.scope, _ui.value.media.phase.name, mapOf("generation" to stopGeneration.toString()))
        _ui.value =
            _ui.value.copy(
                emergencyTransmission = null,
                emergencyTransmissionActive = false,
                emergencyLedgerPending = false,
                emergencyScopeLabel = null,
                banner = _ui.value.banner.takeIf { it != null && !it.startsWith("LIVE — Emergency") },
            )
        viewModelScope.launch {
            // The mutex lets only one stop cleanup touch the mic override and the session at a
            // time.
            emergencyMutex.withLock {
                // A newer emergency session has started since this stop was requested.
                if (emergencySession.generation != stopGeneration) return@withLock
                liveKit.setHostEmergencyMicOverride(false)
                if (transmissionId != null) {
                    runCatching { repository.hostStopEmergencyTransmission(transmissionId) }
                        .onFailure { reportPtt("PTT_STOP_REQUESTED", "stop_api_failed", scope = null, connectionState = _ui.value.media.phase.name, metadata = mapOf("reason" to reason)) }
                }
                // Checked again because the stop call suspends, and the session may have been
                // replaced while it ran.
                if (emergencySession.generation == stopGeneration) {
                    emergencySession = HostEmergencyPtt.finishStop(emergencySession, stopGeneration)
                }
                reportPtt("PTT_STOPPED", reason, scope = null, connectionState = _ui.value.media.phase.name, metadata = mapOf("generation" to stopGeneration.toString()))
            }
        }
    }

    private fun publishEmergencyIdleUi() {
        _ui.value =
            _ui.value.copy(
                emergencyTransmission = null,
                emergencyTransmissionActive = false,
                emergencyLedgerPending = false,
                emergencyScopeLabel = null,
                banner = _ui.value.banner.takeIf { it != null && !it.startsWith("LIVE — Emergency") },
            )
    }

    private fun reportPtt(
        eventType: String,
        failureCategory: String,
        scope: String?,
        connectionState: String,
        metadata: Map<String, String> = emptyMap(),
    ) {
        eventReporter.report(
            eventType,
            eventType,
            "emergency",
            if (eventType.endsWith("_FAILED")) "WARN" else "INFO",
            buildMap {
                put("failure_category", failureCategory)
                put("connection_phase", connectionState)
                scope?.let { put("scope", it) }
                // Added last, so caller metadata overrides the fixed keys.
                putAll(metadata)
            },
        )
    }

    private fun startEmergencyLeaseRefresh(transmissionId: String, generation: Long) {
        // Only one refresh loop runs at a time.
        emergencyLeaseJob?.cancel()
        emergencyLeaseJob = viewModelScope.launch {
            while (
                isActive &&
                HostEmergencyPtt.shouldRefreshLease(
                    fingerDown = emergencyFingerDown,
                    transmission = _ui.value.emergencyTransmission,
                    phase = emergencySession.phase,
                ) &&
                emergencySession.generation == generation
            ) {
                delay(1750L)
                // Re-checked after the sleep, since a release or a new session during the 1750 ms
                // wait must not trigger another refresh.
                if (!emergencyFingerDown || emergencySession.generation != generation) break
                // Uses the latest id from a refreshed transmission, falling back to the id the
                // loop started with.
                val id = _ui.value.emergencyTransmission?.id ?: transmissionId
                runCatching { repository.hostRefreshEmergencyTransmission(id) }
                    .onSuccess { transmission ->
                        if (emergencyFingerDown && emergencySession.generation == generation) {
                            _ui.value =
                                _ui.value.copy(
                                    emergencyTransmission = transmission,
                                    emergencyTransmissionActive = transmission.isActive,
                                    emergencyLedgerPending = false,
                                    emergencyScopeLabel =
                                        HostEmergencyPtt.scopeLabel(transmission.scope, transmission.targetMemberName),
                                    banner = HostEmergencyPtt.liveBanner(transmission),
                                )
                        }
                    }
                    .onFailure {
                        reportPtt("PTT_LEASE_EXPIRED", "refresh_failed", scope = emergencySession.scope, connectionState = _ui.value.media.phase.name, metadata = mapOf("generation" to generation.toString()))
                        // A failed refresh ends the emergency, and this also cancels the current
                        // loop's own job.
                        cancelEmergency("lease-refresh-failed")
                    }
            }
        }
    }
}
