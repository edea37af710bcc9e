/*
 * Maps each backend endpoint onto one typed method. Every public method names a relative path and,
 * where needed, a request DTO, then hands off to the private get/post helpers. Those helpers build
 * an OkHttp request against url() and pass it, with a serializer chosen from the reified return
 * type, to call(). call() executes the request synchronously, turns error bodies into
 * ApiException, and decodes success bodies with the shared companion Json. Ids supplied by callers
 * go through seg() before they enter a path; apart from the client and that Json, nothing is kept
 * between calls.
 */
package com.sysalix.app.data.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.serializer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Blocking client of the SysaLix backend's device API; callers run it on Dispatchers.IO.
 *
 * [baseUrl] is read on every call, so a backend changed in the identity store applies to the next
 * request. A non-2xx answer becomes an [ApiException] carrying the server's `error` text and `code`;
 * a 2xx body that cannot be read becomes one with code RESPONSE_PARSE_FAILED.
 */
class SysaLixApi(
    private val client: OkHttpClient,
    private val baseUrl: () -> String,
) {
    /**
     * The setup code travels in an EnrolBodyDto. A rejected code comes back, like any other
     * non-2xx answer, as an ApiException carrying the server's error text.
     */
    fun enrol(setupCode: String): EnrolResponseDto = post("api/enrol/", EnrolBodyDto(setupCode))

    fun deviceMe(): DeviceMeDto = get("api/device/me/")

    fun listDevDevices(): DevDevicesResponseDto = get("api/dev/devices/")

    fun heartbeat(body: HeartbeatBodyDto): HeartbeatResponseDto = post("api/device/heartbeat/", body)

    fun postDeviceEvents(body: DeviceEventsBodyDto): DeviceEventsResponseDto = post("api/device/events/", body)

    fun ackDeviceCommand(body: CommandAckBodyDto): CommandActionResponseDto =
        post("api/device/commands/ack/", body)

    fun completeDeviceCommand(body: CommandCompleteBodyDto): CommandActionResponseDto =
        post("api/device/commands/complete/", body)

    fun mediaToken(): MediaTokenDto = get("api/media/token/")

    fun mediaState(): MediaStateDto = get("api/media/state/")

    fun hostGuests(): HostGuestsDto = get("api/host/guests/")

    fun setGuestCamera(enabled: Boolean): OkResponseDto = post("api/guest/camera/", EnabledBodyDto(enabled))

    fun setGuestMicrophone(enabled: Boolean): OkResponseDto =
        post("api/guest/microphone/", EnabledBodyDto(enabled))

    /**
     * Both nullable values go into DevicePrivacyBodyDto unchanged, and setDeviceAudio below sends
     * the same body shape to its own path.
     */
    fun setDeviceCamera(enabled: Boolean?, offMinutes: Int?): OkResponseDto =
        post("api/device/camera/", DevicePrivacyBodyDto(enabled, offMinutes))

    fun setDeviceAudio(enabled: Boolean?, offMinutes: Int?): OkResponseDto =
        post("api/device/audio/", DevicePrivacyBodyDto(enabled, offMinutes))

    fun setHostVideoIncoming(enabled: Boolean): OkResponseDto =
        post("api/device/host-video-incoming/", EnabledBodyDto(enabled))

    fun setHostAudioIncoming(enabled: Boolean): OkResponseDto =
        post("api/device/host-audio-incoming/", EnabledBodyDto(enabled))

    fun setDeviceSleepManual(sleepManual: String): OkResponseDto =
        post("api/device/sleep-manual/", DeviceSleepManualBodyDto(sleepManual))

    /**
     * Endpoints without a request DTO use the one-argument post overload, which still sends an
     * empty JSON object as the body, because OkHttp's post() needs a RequestBody.
     */
    fun startPause(): OkResponseDto = post("api/pause/start/")

    fun resumePause(): OkResponseDto = post("api/pause/resume/")

    fun adjustPause(minutes: Int): OkResponseDto = post("api/pause/adjust/", PauseAdjustBodyDto(minutes))

    fun unlockAdvancedSettings(pin: String): OkResponseDto =
        post("api/device/advanced-settings/unlock/", AdvancedUnlockBodyDto(pin))

    fun unlockKioskExit(pin: String): OkResponseDto = post("api/device/kiosk-exit/unlock/", AdvancedUnlockBodyDto(pin))

    fun guestCall(): OkResponseDto = post("api/guest/call/")

    /**
     * The id is passed through seg(), so "a b/c" becomes "a%20b%2Fc" and stays one path segment
     * instead of adding a route level.
     */
    fun guestCancelCall(callId: String): OkResponseDto = post("api/guest/call/${seg(callId)}/cancel/")

    fun guestEmergency(): OkResponseDto = post("api/guest/emergency/")

    fun guestAnswerIncoming(callId: String): OkResponseDto = post("api/guest/incoming/${seg(callId)}/answer/")

    fun guestDismissIncoming(callId: String): OkResponseDto = post("api/guest/incoming/${seg(callId)}/dismiss/")

    fun guestAnswerHostEmergencyCall(callId: String): OkResponseDto =
        post("api/guest/emergency-call/${seg(callId)}/answer/")

    fun hostFocus(memberId: String): OkResponseDto = post("api/host/focus/${seg(memberId)}/")

    fun hostGrid(): OkResponseDto = post("api/host/grid/")

    fun hostCallGuest(): OkResponseDto = post("api/host/call/")

    fun hostCancelCall(callId: String): OkResponseDto = post("api/host/call/${seg(callId)}/cancel/")

    fun hostAnswerCall(callId: String): OkResponseDto = post("api/host/calls/${seg(callId)}/answer/")

    fun hostDismissCall(callId: String): OkResponseDto = post("api/host/calls/${seg(callId)}/dismiss/")

    /**
     * The minutes go as a DurationBodyDto, and the reply is decoded as HostOpsDto rather than
     * OkResponseDto; hostVideoOff follows the same pattern.
     */
    fun hostMute(durationMinutes: Int): HostOpsDto = post("api/host/mute/", DurationBodyDto(durationMinutes))

    fun hostUnmute(): HostOpsDto = post("api/host/unmute/")

    fun hostVideoOff(durationMinutes: Int): HostOpsDto = post("api/host/video-off/", DurationBodyDto(durationMinutes))

    fun hostVideoOn(): HostOpsDto = post("api/host/video-on/")

    fun hostAckEmergency(id: String): OkResponseDto = post("api/host/emergencies/${seg(id)}/ack/")

    fun hostResolveEmergency(id: String): OkResponseDto = post("api/host/emergencies/${seg(id)}/resolve/")

    /**
     * The scope string is sent as given in HostEmergencyScopeBodyDto; refresh and stop then
     * address the transmission by its id in the path.
     */
    fun hostStartEmergencyTransmission(scope: String): HostEmergencyTransmissionDto =
        post("api/host/emergency-transmission/", HostEmergencyScopeBodyDto(scope))

    fun hostRefreshEmergencyTransmission(transmissionId: String): HostEmergencyTransmissionDto =
        post("api/host/emergency-transmission/${seg(transmissionId)}/refresh/")

    fun hostStopEmergencyTransmission(transmissionId: String): HostEmergencyTransmissionDto =
        post("api/host/emergency-transmission/${seg(transmissionId)}/stop/")

    fun hostStartEmergencyCall(scope: String): HostEmergencyCallDto =
        post("api/host/emergency-call/", HostEmergencyScopeBodyDto(scope))

    fun hostCancelEmergencyCall(callId: String): HostEmergencyCallDto =
        post("api/host/emergency-call/${seg(callId)}/cancel/")

    /**
     * Because T is reified, serializer() picks the decoder at each call site, so the return type
     * declared by each endpoint is the type that gets decoded.
     */
    private inline fun <reified T> get(path: String): T = call(Request.Builder().url(url(path)).get(), serializer())

    private inline fun <reified T> post(path: String): T =
        call(Request.Builder().url(url(path)).post("{}".toRequestBody(JSON_TYPE)), serializer())

    /**
     * B selects the encoder for the request body and T the decoder for the reply, and both use the
     * same companion Json.
     */
    private inline fun <reified B, reified T> post(path: String, body: B): T =
        call(Request.Builder().url(url(path)).post(json.encodeToString(serializer<B>(), body).toRequestBody(JSON_TYPE)), serializer())

    /**
     * Trailing slashes on the base are trimmed before exactly one is added. For example,
     * "host/app/" or "host/app" with "api/enrol/" both give "host/app/api/enrol/". No path here
     * starts with a slash.
     */
    private fun url(path: String): String = baseUrl().trimEnd('/') + "/" + path

    /** Ids go into the path, so they are percent-encoded as one segment. */
    private fun seg(value: String): String = java.net.URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /**
     * execute() blocks the calling thread, and use {} closes the response on every exit, including
     * each throw below.
     */
    private fun <T> call(builder: Request.Builder, serializer: KSerializer<T>): T {
        client.newCall(builder.header("Accept", "application/json").build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // The backend answers errors as {"ok": false, "error": "...", "code": "..."}; a body
                // that is not such an object leaves the HTTP status as the only detail.
                val body = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()
                // A missing key, a JSON null, or an object or array (on which jsonPrimitive
                // throws) each yields null instead of an exception, and the same holds for code on
                // the next line.
                val error = body?.get("error")?.let { runCatching { it.jsonPrimitive.contentOrNull }.getOrNull() }
                val code = body?.get("code")?.let { runCatching { it.jsonPrimitive.contentOrNull }.getOrNull() }
                // With no readable error text the HTTP status is used instead: a 503 with an HTML
                // body throws ApiException("HTTP 503", 503, null).
                throw ApiException(error ?: "HTTP ${response.code}", response.code, code)
            }
            return try {
                // Extra fields in the reply are skipped because of ignoreUnknownKeys, but a
                // missing required field or a wrong type still fails and is rethrown below.
                json.decodeFromString(serializer, text)
            } catch (e: IllegalArgumentException) {
                // SerializationException is one of these.
                throw ApiException("Could not read server response.", response.code, "RESPONSE_PARSE_FAILED")
            }
        }
    }

    private companion object {
        val JSON_TYPE = "application/json; charset=utf-8".toMediaType()
        /**
         * ignoreUnknownKeys affects decoding only; request bodies are encoded with the default
         * settings.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
