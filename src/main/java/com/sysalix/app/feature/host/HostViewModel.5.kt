package com.sysalix.app.feature.host

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.sysalix.app.SysaLixApplication
import com.sysalix.app.core.ui.UserFacingErrors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HostViewModel(app: Application) : AndroidViewModel(app) {
    private val repository = (app as SysaLixApplication).repository
    private val accessMonitor = (app as SysaLixApplication).accessMonitor
    private val liveKit = (app as SysaLixApplication).liveKitController
    private val _ui = MutableStateFlow(HostUiState())
    private val emergencyMutex = kotlinx.coroutines.sync.Mutex()
    private var emergencySession = HostEmergencyPtt.Session()
    private var emergencyGeneration: Long = 0L
    private var emergencyFingerDown = false

    // Starts an emergency push-to-talk transmission while the host holds the button.
    // Each press gets a new generation; a release or newer press before the server
    // confirms the start cancels the pending transmission.
    fun pressHoldEmergency(scope: String) {
        val media = _ui.value.media
        if (!HostEmergencyPtt.isMediaReady(media.phase, media.roomReady)) {
            reportPtt(
                "PTT_START_FAILED",
                "NotReady",
                scope,
                media.phase.name,
            )
            // Not ready: no coroutine is launched, and the pressed state is cleared so the button
            // does not look held.
            _ui.value = _ui.value.copy(
                talkOverrideActive = false,
                talkOverridePressed = false,
                emergencyFailureBanner = HostEmergencyPtt.failureBanner(
                    HostEmergencyPtt.FailureCategory.NotReady,
                ),
            )
            return
        }
        // The counter is committed only after beginPress accepts the press, so an ignored
        // duplicate never consumes a generation.
        val generation = emergencyGeneration + 1
        val session = HostEmergencyPtt.beginPress(emergencySession, generation, scope)
        // A null result means the press was rejected as a duplicate, so the current session is
        // left untouched.
        if (session == null) {
            reportPtt(
                "PTT_START_REQUESTED",
                "duplicate_ignored",
                scope,
                media.phase.name,
                mapOf("session_phase" to emergencySession.phase.name),
            )
            return
        }
        emergencyGeneration = generation
        emergencySession = session
        emergencyFingerDown = true
        // Pressed but not yet active until the server confirms the start. Any earlier transmission
        // and banner are cleared.
        _ui.value = _ui.value.copy(
            emergencyTransmission = null,
            talkOverrideActive = false,
            talkOverridePressed = true,
            talkOverrideLabel = HostEmergencyPtt.scopeLabel(scope, null),
            emergencyFailureBanner = null,
        )
        reportPtt("PTT_START_REQUESTED", "ok", scope, media.phase.name, mapOf(
            "generation" to generation.toString(),
        ))
        viewModelScope.launch {
            // The mutex serializes start attempts, so each one sees the session state the previous
            // attempt left behind.
            emergencyMutex.withLock {
                // A release or a newer press before any mic work ends this attempt cheaply, with
                // no mic or server calls.
                if (HostEmergencyPtt.shouldDiscardLateStart(emergencySession, generation, emergencyFingerDown)) {
                    emergencySession = HostEmergencyPtt.failToIdle(emergencySession, generation)
                    publishEmergencyIdleUi()
                    reportPtt(
                        "PTT_CANCELLED_BEFORE_START",
                        "Cancelled",
                        scope,
                        _ui.value.media.phase.name,
                        mapOf("generation" to generation.toString()),
                    )
                    return@launch
                }
                if (!liveKit.setHostEmergencyMicOverride(true)) {
                    // Clearing the finger flag makes any later check treat this press as ended.
                    emergencyFingerDown = false
                    emergencySession = HostEmergencyPtt.failToIdle(emergencySession, generation)
                    // Turning the override off after a failed enable resets any partial state, so
                    // the mic is never left half on.
                    liveKit.setHostEmergencyMicOverride(false)
                    reportPtt("PTT_START_FAILED", "MicUnavailable", scope, _ui.value.media.phase.name)
                    _ui.value = _ui.value.copy(
                        emergencyTransmission = null,
                        talkOverrideActive = false,
                        talkOverridePressed = false,
                        talkOverrideLabel = null,
                        emergencyFailureBanner = HostEmergencyPtt.failureBanner(
                            HostEmergencyPtt.FailureCategory.MicUnavailable,
                        ),
                    )
                    return@launch
                }
                // Checked again after the mic override call because the session or finger state
                // may have changed meanwhile. The mic was just switched on here, so a discarded
                // start must switch it back off.
                if (HostEmergencyPtt.shouldDiscardLateStart(emergencySession, generation, emergencyFingerDown)) {
                    liveKit.setHostEmergencyMicOverride(false)
                    emergencySession = HostEmergencyPtt.failToIdle(emergencySession, generation)
                    publishEmergencyIdleUi()
                    reportPtt("PTT_CANCELLED_BEFORE_START", "Cancelled", scope, _ui.value.media.phase.name)
                    return@launch
                }
                runCatching { repository.hostStartEmergencyTransmission(scope) }
                    .onSuccess { tx ->
                        val active = HostEmergencyPtt.activateIfCurrent(
                            emergencySession,
                            generation,
                            emergencyFingerDown,
                            tx,
                        )
                        if (active != null) {
                            emergencySession = active
                            _ui.value = _ui.value.copy(
                                emergencyTransmission = tx,
                                talkOverrideActive = true,
                                talkOverridePressed = false,
                                talkOverrideLabel = HostEmergencyPtt.scopeLabel(tx.scope, tx.targetMemberName),
                                emergencyFailureBanner = HostEmergencyPtt.liveBanner(tx),
                            )
                            reportPtt(
                                "PTT_STARTED",
                                "ok",
                                tx.scope,
                                _ui.value.media.phase.name,
                                mapOf(
                                    "generation" to generation.toString(),
                                    "target_count" to (tx.targetedCount?.toString() ?: ""),
                                ),
                            )
                            // The lease is refreshed only for a transmission the server confirmed
                            // and that is still current.
                            startEmergencyLeaseRefresh(tx.id, generation)
                        } else {
                            // The server accepted a start that is no longer current, so it is
                            // stopped right away and the mic released, leaving nothing live. A
                            // failing stop is swallowed so the mic is still released.
                            runCatching { repository.hostStopEmergencyTransmission(tx.id) }
                            liveKit.setHostEmergencyMicOverride(false)
                            // The idle UI is published only while the session still belongs to
                            // this generation, so a newer press's state is not overwritten.
                            if (HostEmergencyPtt.shouldApplyStop(emergencySession, generation)) {
                                emergencySession = HostEmergencyPtt.failToIdle(emergencySession, generation)
                                publishEmergencyIdleUi()
                            }
                            reportPtt(
                                "PTT_CANCELLED_BEFORE_START",
                                "Cancelled",
                                scope,
                                _ui.value.media.phase.name,
                                mapOf(
                                    "generation" to generation.toString(),
                                    "target_count" to (tx.targetedCount?.toString() ?: ""),
                                ),
                            )
                        }
                    }
                    .onFailure { e ->
                        emergencyFingerDown = false
                        emergencySession = HostEmergencyPtt.failToIdle(emergencySession, generation)
                        liveKit.setHostEmergencyMicOverride(false)
                        val category = HostEmergencyPtt.classifyStartFailure(e)
                        reportPtt(
                            "PTT_START_FAILED",
                            category.name,
                            scope,
                            _ui.value.media.phase.name,
                            mapOf("detail" to UserFacingErrors.diagnosticDetail(e)),
                        )
                        // A true result means the access monitor has taken over this failure, so
                        // no local banner is shown.
                        if (!accessMonitor.recordFailure(e)) {
                            _ui.value = _ui.value.copy(
                                emergencyTransmission = null,
                                talkOverrideActive = false,
                                talkOverridePressed = false,
                                talkOverrideLabel = null,
                                emergencyFailureBanner = HostEmergencyPtt.failureBanner(category)
                                    .ifBlank { UserFacingErrors.message(e) },
                            )
                        }
                    }
            }
        }
    }

}
