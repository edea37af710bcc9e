package com.sysalix.app.data.repository

import com.sysalix.app.core.auth.DeviceIdentityStore
import com.sysalix.app.core.config.AppConfig
import com.sysalix.app.data.api.ApiException
import com.sysalix.app.data.api.CommandAckBodyDto
import com.sysalix.app.data.api.CommandCompleteBodyDto
import com.sysalix.app.data.api.DeviceEventItemDto
import com.sysalix.app.data.api.DeviceHealthDto
import com.sysalix.app.data.api.HeartbeatBodyDto
import com.sysalix.app.data.api.HeartbeatResponseDto
import com.sysalix.app.data.api.SysaLixApi
import com.sysalix.app.data.api.HostEmergencyCallDto
import com.sysalix.app.data.api.HostOpsDto
import com.sysalix.app.data.api.OkResponseDto
import com.sysalix.app.domain.model.HostEmergencyCall
import com.sysalix.app.domain.model.HostEmergencyTransmission
import com.sysalix.app.domain.model.HostGuestsSnapshot
import com.sysalix.app.domain.model.MediaJoinInfo
import com.sysalix.app.domain.model.MediaSessionState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds no mutable state of its own beyond the two constructor values. Because api is internal,
 * code in the same module can reach the client directly.
 */
class SysaLixRepository(
    internal val api: SysaLixApi,
    /** Optional; without it [enrol] does not persist the issued credential. */
    private val identityStore: DeviceIdentityStore? = null,
) {
    /**
     * Redeem a setup code and persist the issued device credential.
     * Throws [ApiException] when the code is rejected.
     */
    suspend fun enrol(setupCode: String): Unit = withContext(Dispatchers.IO) {
        // The code is sent unchanged. This call runs whether or not an identity store exists, so
        // without one a valid code is still redeemed but nothing is kept.
        val data = api.enrol(setupCode)
        val credential = data.deviceCredential
        // A response counts as failed if ok is false or the credential is null, empty or
        // whitespace. Passing this check also smart-casts credential to non-null for the store
        // call below.
        if (!data.ok || credential.isNullOrBlank()) {
            // The backend's error text is used when present, otherwise a fixed message. The
            // errorCode is always INVALID_CODE, whatever the actual cause.
            throw ApiException(data.error ?: "Enrolment failed.", errorCode = "INVALID_CODE")
        }
        // The credential is written before the UID. The UID is taken straight from the response
        // with no check of its own.
        identityStore?.let {
            it.setDeviceCredential(credential)
            it.setDeviceUid(data.deviceUid)
        }
    }

    /** Forget the stored credential. */
    fun clearEnrolment() {
        // Only local state is cleared; no backend call is made. This is a no-op when the
        // repository was built without an identity store.
        identityStore?.clearEnrolment()
    }

    suspend fun heartbeat(health: DeviceHealthDto? = null): HeartbeatResponseDto =
        withContext(Dispatchers.IO) {
            // Every heartbeat reports the current AppConfig.appVersion. The health value is
            // optional and is sent as null when the caller has none.
            api.heartbeat(HeartbeatBodyDto(appVersion = AppConfig.appVersion, health = health))
        }

    suspend fun postDeviceEvents(events: List<DeviceEventItemDto>) {
        // This resolves to a separate two-argument postDeviceEvents that receives this repository,
        // not to a recursive call of this method. It runs inside the IO context, and its result is
        // discarded.
        withContext(Dispatchers.IO) { postDeviceEvents(events, this@SysaLixRepository) }
    }

    /**
     * The return type is inferred from api.ackDeviceCommand, so changing that client method
     * changes this signature.
     */
    suspend fun ackDeviceCommand(commandId: String) =
        withContext(Dispatchers.IO) { api.ackDeviceCommand(CommandAckBodyDto(commandId)) }

    suspend fun completeDeviceCommand(
        commandId: String,
        success: Boolean,
        result: Map<String, String>? = null,
        errorMessage: String? = null,
    ) = withContext(Dispatchers.IO) {
        // result and errorMessage default to null, so a caller can report success with no payload
        // or failure with no message.
        api.completeDeviceCommand(
            CommandCompleteBodyDto(
                commandId = commandId,
                success = success,
                result = result,
                errorMessage = errorMessage,
            ),
        )
    }

    suspend fun fetchMediaToken(): MediaJoinInfo =
        withContext(Dispatchers.IO) { api.mediaToken().toDomain() }

    suspend fun fetchMediaState(): MediaSessionState =
        withContext(Dispatchers.IO) { api.mediaState().toDomain() }

    suspend fun fetchHostGuests(): HostGuestsSnapshot =
        withContext(Dispatchers.IO) { api.hostGuests().toDomain() }

    suspend fun setGuestCamera(enabled: Boolean): OkResponseDto = withContext(Dispatchers.IO) {
        api.setGuestCamera(enabled)
    }

    suspend fun setGuestMicrophone(enabled: Boolean): OkResponseDto = withContext(Dispatchers.IO) {
        api.setGuestMicrophone(enabled)
    }

    /**
     * Both arguments are nullable and forwarded as they are, letting a caller send only enabled,
     * only offMinutes, both or neither. Any combination rules are left to the backend.
     */
    suspend fun setDeviceCamera(enabled: Boolean? = null, offMinutes: Int? = null): OkResponseDto =
        withContext(Dispatchers.IO) {
            api.setDeviceCamera(enabled = enabled, offMinutes = offMinutes)
        }

    /**
     * Mirrors setDeviceCamera for audio, with the same nullable pass-through.
     */
    suspend fun setDeviceAudio(enabled: Boolean? = null, offMinutes: Int? = null): OkResponseDto =
        withContext(Dispatchers.IO) {
            api.setDeviceAudio(enabled = enabled, offMinutes = offMinutes)
        }

    suspend fun setHostVideoIncoming(enabled: Boolean): OkResponseDto =
        withContext(Dispatchers.IO) { api.setHostVideoIncoming(enabled) }

    suspend fun setHostAudioIncoming(enabled: Boolean): OkResponseDto =
        withContext(Dispatchers.IO) { api.setHostAudioIncoming(enabled) }

    /**
     * The string is passed unchecked; its accepted values are defined by the backend.
     */
    suspend fun setDeviceSleepManual(sleepManual: String): OkResponseDto = withContext(Dispatchers.IO) {
        api.setDeviceSleepManual(sleepManual)
    }

    suspend fun startPause(): OkResponseDto = withContext(Dispatchers.IO) { api.startPause() }

    suspend fun resumePause(): OkResponseDto = withContext(Dispatchers.IO) { api.resumePause() }

    /**
     * minutes is forwarded without a sign or range check.
     */
    suspend fun adjustPause(minutes: Int): OkResponseDto = withContext(Dispatchers.IO) {
        api.adjustPause(minutes)
    }

    /** Ask the backend to verify an advanced-settings PIN. */
    suspend fun unlockAdvancedSettings(pin: String): OkResponseDto = withContext(Dispatchers.IO) {
        // The PIN is neither checked nor stored here. The caller reads the backend's verdict from
        // the returned response.
        api.unlockAdvancedSettings(pin)
    }

    /**
     * As with unlockAdvancedSettings, the PIN goes straight to the backend with no local check.
     */
    suspend fun unlockKioskExit(pin: String): OkResponseDto = withContext(Dispatchers.IO) {
        api.unlockKioskExit(pin)
    }

    suspend fun guestCall(): OkResponseDto = withContext(Dispatchers.IO) { api.guestCall() }

    suspend fun guestCancelCall(callId: String): OkResponseDto = withContext(Dispatchers.IO) {
        api.guestCancelCall(callId)
    }

    suspend fun guestEmergency(): OkResponseDto = withContext(Dispatchers.IO) { api.guestEmergency() }

    suspend fun guestAnswerIncoming(callId: String): OkResponseDto = withContext(Dispatchers.IO) {
        api.guestAnswerIncoming(callId)
    }

    suspend fun guestDismissIncoming(callId: String): OkResponseDto = withContext(Dispatchers.IO) {
        api.guestDismissIncoming(callId)
    }

    suspend fun hostFocus(memberId: String): OkResponseDto = withContext(Dispatchers.IO) {
        api.hostFocus(memberId)
    }

    suspend fun hostGrid(): OkResponseDto = withContext(Dispatchers.IO) { api.hostGrid() }

    suspend fun hostCallGuest(): OkResponseDto = withContext(Dispatchers.IO) { api.hostCallGuest() }

    suspend fun hostCancelCall(callId: String): OkResponseDto = withContext(Dispatchers.IO) {
        api.hostCancelCall(callId)
    }

    suspend fun hostAnswerCall(callId: String): OkResponseDto = withContext(Dispatchers.IO) {
        api.hostAnswerCall(callId)
    }

    suspend fun hostDismissCall(callId: String): OkResponseDto = withContext(Dispatchers.IO) {
        api.hostDismissCall(callId)
    }

    /**
     * Mute and video-off calls return HostOpsDto rather than OkResponseDto. The duration is
     * forwarded unchecked.
     */
    suspend fun hostMute(durationMinutes: Int): HostOpsDto = withContext(Dispatchers.IO) {
        api.hostMute(durationMinutes)
    }

    suspend fun hostUnmute(): HostOpsDto = withContext(Dispatchers.IO) { api.hostUnmute() }

    suspend fun hostVideoOff(durationMinutes: Int): HostOpsDto = withContext(Dispatchers.IO) {
        api.hostVideoOff(durationMinutes)
    }

    suspend fun hostVideoOn(): HostOpsDto = withContext(Dispatchers.IO) { api.hostVideoOn() }

    suspend fun hostAckEmergency(id: String): OkResponseDto = withContext(Dispatchers.IO) {
        api.hostAckEmergency(id)
    }

    suspend fun hostResolveEmergency(id: String): OkResponseDto = withContext(Dispatchers.IO) {
        api.hostResolveEmergency(id)
    }

    /**
     * With no scope given, the request uses "GRID".
     */
    suspend fun hostStartEmergencyTransmission(scope: String = "GRID"): HostEmergencyTransmission =
        withContext(Dispatchers.IO) { api.hostStartEmergencyTransmission(scope).toDomain() }

    /**
     * The transmission id from an earlier start call is passed back to refresh or stop that
     * transmission.
     */
    suspend fun hostRefreshEmergencyTransmission(transmissionId: String): HostEmergencyTransmission =
        withContext(Dispatchers.IO) { api.hostRefreshEmergencyTransmission(transmissionId).toDomain() }

    suspend fun hostStopEmergencyTransmission(transmissionId: String): HostEmergencyTransmission =
        withContext(Dispatchers.IO) { api.hostStopEmergencyTransmission(transmissionId).toDomain() }

    // Host-initiated emergency call
    suspend fun hostStartEmergencyCall(scope: String = "GRID"): HostEmergencyCall =
        withContext(Dispatchers.IO) { api.hostStartEmergencyCall(scope).toDomain() }

    suspend fun hostCancelEmergencyCall(callId: String): HostEmergencyCallDto =
        withContext(Dispatchers.IO) { api.hostCancelEmergencyCall(callId) }

    /**
     * callId identifies the host-initiated emergency call the guest is answering.
     */
    suspend fun guestAnswerHostEmergencyCall(callId: String): OkResponseDto =
        withContext(Dispatchers.IO) { api.guestAnswerHostEmergencyCall(callId) }
}
