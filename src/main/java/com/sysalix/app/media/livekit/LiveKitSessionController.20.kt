package com.sysalix.app.media.livekit

import android.util.Log
import com.sysalix.app.data.api.DeviceCommandDto
import com.sysalix.app.data.repository.SysaLixRepository
import com.sysalix.app.devicehealth.DiagnosticTonePlayer
import com.sysalix.app.domain.model.PendingDeviceCommand
import com.sysalix.app.media.audio.CallAnswerActivationPolicy
import com.sysalix.app.media.audio.CallRingPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class LiveKitSessionController(
        private val mediaStatePoller: SharedMediaStatePoller,
        internal val repository: SysaLixRepository,
        private val scope: CoroutineScope,
    ) {
        private var serverReachable: Boolean? = null

        internal val _uiState = MutableStateFlow(MediaUiState())

        // An incoming call that is still ringing wins over a pending call that is still ringing.
        private fun currentCallIdForActivation(): String? {
            // Without a polled state there is no call to activate against.
            val state = mediaStatePoller.state.value ?: return null
            val incomingId =
                state.incomingHostCall?.id?.takeIf { CallRingPolicy.stillRinging(state.incomingHostCall.expiresAt) }
            // A blank incoming id is treated like no id and falls through to the pending call.
            if (!incomingId.isNullOrBlank()) {
                return incomingId
            }
            val pending = state.pendingCallId
            if (pending != null && CallRingPolicy.stillRinging(state.pendingCallExpiresAt)) {
                return pending
            }
            return null
        }

        /**
         * A callId that is null or blank after trimming gives a null payload; otherwise the
         * payload is {"call_id": trimmed id}.
         */
        private fun PendingDeviceCommand.toCommandDto(): DeviceCommandDto =
            DeviceCommandDto(
                id = id,
                commandType = commandType,
                payload =
                    callId
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() }
                        ?.let { JsonObject(mapOf("call_id" to JsonPrimitive(it))) },
                createdAt = createdAt,
                expiresAt = expiresAt,
            )

        /**
         * Dispatches on the trimmed, upper-cased type, so case and surrounding spaces don't
         * matter. Unknown types throw IllegalStateException instead of returning a reply map.
         */
        private suspend fun executeCommand(cmd: DeviceCommandDto): Map<String, String> {
            return when (cmd.commandType.trim().uppercase()) {
                "RUN_DIAGNOSTICS" -> {
                    val health = collectHealthSnapshot()
                    // A failed heartbeat does not stop the diagnostics reply from being returned.
                    runCatching { repository.heartbeat(health.toDto()) }
                    // Health fields that are null are reported as "unknown", so every key is
                    // always present.
                    mapOf(
                        "action" to "run_diagnostics",
                        "connectivity" to (health.connectivity ?: "unknown"),
                        "wifi_connected" to (health.wifiConnected?.toString() ?: "unknown"),
                        "internet_available" to (health.internetAvailable?.toString() ?: "unknown"),
                        "server_reachable" to (health.serverReachable?.toString() ?: "unknown"),
                        "media_connected" to (health.mediaConnected?.toString() ?: "unknown"),
                        "camera_permission_denied" to (health.cameraPermissionDenied?.toString() ?: "unknown"),
                        "microphone_permission_denied" to (health.microphonePermissionDenied?.toString() ?: "unknown"),
                        "battery_optimisation_exempt" to (health.batteryOptimisationExempt?.toString() ?: "unknown"),
                        "phase" to _uiState.value.phase.name,
                    )
                }

                "TEST_ALERT" -> {
                    DiagnosticTonePlayer.playRemoteTestTone()
                    mapOf("action" to "test_alert", "kind" to "remote_test")
                }

                "REFRESH_STATE" -> {
                    // A failed fetch or ingest is swallowed, and the heartbeat below still runs.
                    runCatching {
                        val state = repository.fetchMediaState()
                        withContext(Dispatchers.Main) { ingestMediaState(state) }
                    }
                    val health = collectHealthSnapshot()
                    runCatching { repository.heartbeat(health.toDto()) }
                    mapOf("action" to "refresh_state", "ok" to "true")
                }

                "RECONNECT_MEDIA" -> {
                    // retryNow runs on the main thread; false is reported as skipped rather than
                    // as an error.
                    val retried =
                        withContext(Dispatchers.Main) {
                            retryNow(SessionReconnectPolicy.RetryTrigger.OPERATOR)
                        }
                    if (retried) {
                        mapOf("action" to "reconnect_media")
                    } else {
                        mapOf("action" to "reconnect_media", "skipped" to "sdk_reconnect_or_inactive")
                    }
                }

                "CALL_ANSWERED_ACTIVATE_MEDIA" -> {
                    val payloadCallId = cmd.payloadCallId()
                    val decision =
                        CallAnswerActivationPolicy.decide(
                            payloadCallId = payloadCallId,
                            currentCallId = currentCallIdForActivation(),
                            commandCreatedAtMs = CallRingPolicy.parseEpochMs(cmd.createdAt),
                            nowMs = System.currentTimeMillis(),
                        )
                    // A rejected activation returns early, with no state fetch and no media
                    // change.
                    if (!decision.shouldActivate) {
                        Log.i(
                            "SysaLixCall",
                            "call=${payloadCallId ?: "?"} " +
                                "action=activate_answered_media ignored=${decision.reason}",
                        )
                        return mapOf(
                            "action" to "call_answered_activate_media",
                            "ignored" to decision.reason,
                        )
                    }
                    // This fetch is not wrapped in runCatching, so a failure here propagates out
                    // before activateAnsweredCallMedia runs.
                    val state = repository.fetchMediaState()
                    val volume = activateAnsweredCallMedia(payloadCallId)
                    // Ingest the fetched state on the main thread.
                    withContext(Dispatchers.Main) { ingestMediaState(state) }
                    mapOf(
                        "action" to "call_answered_activate_media",
                        "volume" to volume.toString(),
                    )
                }

                else -> error("Unsupported command")
            }
        }

    }
