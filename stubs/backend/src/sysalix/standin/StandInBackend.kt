// Stand-in for the SysaLix backend (not the real server): the device API the app calls, done in memory.
package sysalix.standin

import kotlinx.serialization.json.JsonObject
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/**
 * The SysaLix backend's device API as the app calls it, over [StandInServer]. One instance keeps every
 * network, device, call and emergency, so several app runs (a Guest and a Host) see each other.
 * [routes] lists the same paths as the app's SysaLixApi; [adminRoutes] are the stand-in's own.
 */
class StandInBackend(
    codes: List<SetupCodeSpec>,
    private val advancedPin: String,
    private val kioskExitPin: String,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /** Set by the server once it listens: the loopback origin handed out as the media URL. */
    var origin: String = "http://127.0.0.1"

    private val seq = AtomicInteger(0)
    private val networks = LinkedHashMap<String, Network>()
    private val codes = codes.associateBy { normalise(it.code) }
    private val usedCodes = HashSet<String>()
    val devices = mutableListOf<Device>()

    class Req(val device: Device?, val body: JsonObject, val args: List<String>)
    class Route(val method: String, val pattern: Regex, val auth: Boolean, val handle: (Req) -> JsonObject)

    private fun next(prefix: String) = "$prefix-${seq.incrementAndGet()}"
    private fun normalise(code: String) = code.uppercase().filter { it.isLetterOrDigit() }

    val routes: List<Route> = listOf(
        Route("POST", Regex("/api/enrol/"), false) { enrol(it.body.str("setup_code").orEmpty()) },
        Route("GET", Regex("/api/device/me/"), true) { me(it.device!!) },
        Route("GET", Regex("/api/dev/devices/"), false) { devDevices() },
        Route("POST", Regex("/api/device/heartbeat/"), true) { heartbeat(it.device!!, it.body) },
        Route("POST", Regex("/api/device/events/"), true) { events(it.device!!, it.body) },
        Route("POST", Regex("/api/device/commands/ack/"), true) { ackCommand(it.device!!, it.body) },
        Route("POST", Regex("/api/device/commands/complete/"), true) { completeCommand(it.device!!, it.body) },
        Route("GET", Regex("/api/media/token/"), true) { mediaToken(it.device!!) },
        Route("GET", Regex("/api/media/state/"), true) { mediaState(it.device!!) },
        Route("GET", Regex("/api/host/guests/"), true) { hostGuests(host(it)) },
        Route("POST", Regex("/api/device/camera/"), true) { privacy(it.device!!, it.device.camera, it.body.bool("enabled"), it.body.int("off_minutes")) },
        Route("POST", Regex("/api/device/audio/"), true) { privacy(it.device!!, it.device.audio, it.body.bool("enabled"), it.body.int("off_minutes")) },
        Route("POST", Regex("/api/device/host-video-incoming/"), true) {
            it.device!!.hostVideoIncoming = it.body.bool("enabled") ?: true; obj("ok" to true)
        },
        Route("POST", Regex("/api/device/host-audio-incoming/"), true) {
            it.device!!.hostAudioIncoming = it.body.bool("enabled") ?: true; obj("ok" to true)
        },
        Route("POST", Regex("/api/device/sleep-manual/"), true) { sleepManual(it.device!!, it.body.str("sleep_manual")) },
        Route("POST", Regex("/api/pause/start/"), true) { it.device!!.pausedUntilMs = clock() + PAUSE_MS; obj("ok" to true) },
        Route("POST", Regex("/api/pause/resume/"), true) { it.device!!.pausedUntilMs = null; obj("ok" to true) },
        Route("POST", Regex("/api/pause/adjust/"), true) { adjustPause(it.device!!, it.body.int("minutes") ?: 0) },
        Route("POST", Regex("/api/device/advanced-settings/unlock/"), true) { checkPin(it.body, advancedPin) },
        Route("POST", Regex("/api/device/kiosk-exit/unlock/"), true) { checkPin(it.body, kioskExitPin) },
        Route("POST", Regex("/api/guest/call/"), true) { guestCall(guest(it)) },
        Route("POST", Regex("/api/guest/call/([^/]+)/cancel/"), true) { guestCancel(guest(it), it.args[0]) },
        Route("POST", Regex("/api/guest/emergency/"), true) { guestEmergency(guest(it)) },
        Route("POST", Regex("/api/guest/incoming/([^/]+)/answer/"), true) { guestAnswer(guest(it), it.args[0], "answered") },
        Route("POST", Regex("/api/guest/incoming/([^/]+)/dismiss/"), true) { guestAnswer(guest(it), it.args[0], "dismissed") },
        Route("POST", Regex("/api/host/focus/([^/]+)/"), true) { focus(host(it), it.args[0]) },
        Route("POST", Regex("/api/host/grid/"), true) { grid(host(it)) },
        Route("POST", Regex("/api/host/call/"), true) { hostCall(host(it)) },
        Route("POST", Regex("/api/host/call/([^/]+)/cancel/"), true) { hostCancel(host(it), it.args[0]) },
        Route("POST", Regex("/api/host/calls/([^/]+)/answer/"), true) { hostAnswer(host(it), it.args[0], "answered") },
        Route("POST", Regex("/api/host/calls/([^/]+)/dismiss/"), true) { hostAnswer(host(it), it.args[0], "dismissed") },
        Route("POST", Regex("/api/host/emergencies/([^/]+)/ack/"), true) { emergencyStatus(host(it), it.args[0], "acknowledged") },
        Route("POST", Regex("/api/host/emergencies/([^/]+)/resolve/"), true) { emergencyStatus(host(it), it.args[0], "resolved") },
        Route("POST", Regex("/api/host/emergency-transmission/"), true) { startTransmission(host(it), it.body.str("scope") ?: "GRID") },
        Route("POST", Regex("/api/host/emergency-transmission/([^/]+)/refresh/"), true) { transmission(host(it), it.args[0], stop = false) },
        Route("POST", Regex("/api/host/emergency-transmission/([^/]+)/stop/"), true) { transmission(host(it), it.args[0], stop = true) },
    )

    /** The stand-in's admin surface (no credential): what an administrator would do in the control panel. */
    val adminRoutes: List<Route> = listOf(
        Route("POST", Regex("/admin/command/"), false) { adminCommand(it.body) },
        Route("POST", Regex("/admin/revoke/"), false) { adminRevoke(it.body) },
        Route("POST", Regex("/admin/kiosk/"), false) { adminKiosk(it.body) },
        Route("POST", Regex("/admin/sleep-schedule/"), false) { adminSleepSchedule(it.body) },
        Route("POST", Regex("/admin/update-offer/"), false) { adminUpdateOffer(it.body) },
        Route("GET", Regex("/admin/devices/"), false) { adminDevices() },
    )

    /** The device a credential names; refusals as the app's AccessState reads them. */
    fun authenticate(credential: String?): Device {
        val device = devices.firstOrNull { credential != null && it.credential == credential }
            ?: throw Refusal(401, "authentication_required", "Authentication required.")
        when (device.revoked) {
            "unenrolled" -> throw Refusal(401, "unenrolled", "This device is no longer enrolled.")
            "access_denied" -> throw Refusal(403, "access_denied", "An administrator has disabled this device.")
        }
        device.lastSeenMs = clock()
        return device
    }

    private fun host(req: Req): Device = req.device!!.also {
        if (it.role != "HOST") throw Refusal(403, "role_mismatch", "Only the Host can do that.")
    }

    private fun guest(req: Req): Device = req.device!!.also {
        if (it.role != "GUEST") throw Refusal(403, "role_mismatch", "Only a Guest can do that.")
    }

    private fun member(uid: String?): Device =
        devices.firstOrNull { it.uid == uid || it.id == uid } ?: throw Refusal(404, "unknown_device", "No such device.")

    private fun hostOf(network: Network) = devices.firstOrNull { it.network == network && it.role == "HOST" && it.revoked == null }
    private fun guestsOf(network: Network) = devices.filter { it.network == network && it.role == "GUEST" && it.revoked == null }

    // ---- enrolment and profile ----

    private fun enrol(raw: String): JsonObject {
        val code = normalise(raw)
        val spec = codes[code] ?: throw Refusal(400, "INVALID_CODE", "That setup code is not valid.")
        if (!usedCodes.add(code)) throw Refusal(409, "CODE_ALREADY_USED", "That setup code has already been used.")
        val network = networks.getOrPut(spec.network) { Network(next("n"), spec.network) }
        val n = seq.incrementAndGet()
        val device = Device(
            id = "d-$n",
            uid = "uid-$n-" + UUID.randomUUID().toString().take(8),
            credential = "cred-" + UUID.randomUUID(),
            role = spec.role.uppercase(),
            displayName = spec.displayName,
            network = network,
            memberId = "m-$n",
        )
        devices += device
        return obj(
            "ok" to true, "device_credential" to device.credential, "device_uid" to device.uid,
            "public_id" to "pub-${device.id}", "display_name" to device.displayName, "role" to device.role,
            "network_name" to network.name, "network_public_id" to network.publicId, "network" to networkJson(network),
        )
    }

    private fun networkJson(n: Network) = obj(
        "id" to n.id, "name" to n.name, "public_id" to n.publicId, "slug" to n.slug, "is_active" to true,
        "advanced_settings_pin_configured" to advancedPin.isNotEmpty(), "kiosk_default_enabled" to false,
        "apk_update_policy" to "automatic",
    )

    private fun me(d: Device): JsonObject {
        val now = clock()
        val host = hostOf(d.network)
        return obj(
            "ok" to true, "device_id" to d.id, "device_uid" to d.uid, "public_id" to "pub-${d.id}",
            "display_name" to d.displayName, "role" to d.role, "is_enabled" to true, "provisioning_status" to "ACTIVE",
            "camera_enabled" to d.camera.enabled(now), "microphone_enabled" to d.audio.enabled(now),
            "camera_off_remaining_seconds" to d.camera.remainingSeconds(now),
            "audio_off_remaining_seconds" to d.audio.remainingSeconds(now),
            "camera_disabled_until" to iso(d.camera.offUntilMs), "audio_disabled_until" to iso(d.audio.offUntilMs),
            "camera_off_preset_minutes" to d.camera.preset(now), "audio_off_preset_minutes" to d.audio.preset(now),
            "paused" to d.paused(now), "pause_remaining_seconds" to pauseRemaining(d, now),
            "host_video_incoming_enabled" to d.hostVideoIncoming, "host_audio_incoming_enabled" to d.hostAudioIncoming,
            "api" to obj("version" to 1, "features" to listOf("host_receive_prefs")),
            "network_name" to d.network.name, "network_public_id" to d.network.publicId, "network" to networkJson(d.network),
            "member" to obj(
                "id" to d.memberId, "display_name" to d.displayName, "role" to d.role, "is_active" to true,
                "can_call_host" to (d.role == "GUEST" && host != null), "can_emergency_override" to (d.role == "HOST"),
            ),
            "host_configured" to (host != null), "host_display_name" to host?.displayName,
            "android_update" to d.updateOffer, "kiosk_enabled" to d.kioskEnabled,
        )
    }

    private fun devDevices() = obj(
        "ok" to true,
        "devices" to devices.map {
            obj(
                "device_id" to it.id, "device_uid" to it.uid, "display_name" to it.displayName, "role" to it.role,
                "network_name" to it.network.name, "network_slug" to it.network.slug, "member_name" to it.displayName,
                "provisioning_status" to if (it.revoked == null) "ACTIVE" else "REVOKED",
            )
        },
    )

    // ---- heartbeat, events, commands ----

    private fun heartbeat(d: Device, body: JsonObject): JsonObject {
        val now = clock()
        d.heartbeats++
        d.appVersion = body.str("app_version")
        d.lastHealth = body["health"] as? JsonObject
        return obj(
            "ok" to true, "device_id" to d.id, "is_online" to true,
            "camera_enabled" to d.camera.enabled(now), "microphone_enabled" to d.audio.enabled(now),
            "pending_commands" to pendingCommands(d), "android_update" to d.updateOffer,
        )
    }

    private fun pendingCommands(d: Device) = d.commands.filter { it.status == "PENDING" }.map {
        obj("id" to it.id, "command_type" to it.type, "status" to it.status, "payload" to it.payload, "created_at" to iso(it.createdAtMs))
    }

    private fun events(d: Device, body: JsonObject): JsonObject {
        val items = (body["events"] as? kotlinx.serialization.json.JsonArray)
            ?: throw Refusal(400, "invalid_request", "events missing")
        items.forEach { d.events += it as JsonObject }
        return obj("ok" to true, "stored" to items.size)
    }

    private fun command(d: Device, body: JsonObject): Command =
        d.commands.firstOrNull { it.id == body.str("command_id") } ?: throw Refusal(404, "unknown_command", "No such command.")

    private fun ackCommand(d: Device, body: JsonObject): JsonObject {
        command(d, body).apply { if (status == "PENDING") status = "ACKED" }
        return obj("ok" to true)
    }

    private fun completeCommand(d: Device, body: JsonObject): JsonObject {
        command(d, body).apply {
            status = if (body.bool("success") == true) "COMPLETED" else "FAILED"
            result = body.strMap("result")
            errorMessage = body.str("error_message")
        }
        return obj("ok" to true)
    }

    private fun queue(d: Device, type: String, payload: JsonObject? = null) {
        d.commands += Command(next("cmd"), type, payload, clock())
    }

    // ---- media ----

    private fun mediaGuests(n: Network, now: Long) = guestsOf(n).map {
        obj(
            "identity" to it.uid, "member_id" to it.memberId, "display_name" to it.displayName, "role" to "GUEST",
            "camera_enabled" to it.camera.enabled(now), "microphone_enabled" to it.audio.enabled(now),
        )
    }

    private fun mediaToken(d: Device): JsonObject {
        val now = clock()
        val n = d.network
        val host = hostOf(n)
        return obj(
            "ok" to true, "configured" to true, "url" to origin.replace("http", "ws") + "/livekit",
            "token" to "standin-token-${d.uid}-${seq.incrementAndGet()}", "room" to n.slug, "identity" to d.uid,
            "role" to d.role, "member_id" to d.memberId, "display_name" to d.displayName,
            "camera_enabled" to d.camera.enabled(now), "microphone_enabled" to d.audio.enabled(now),
            "can_publish_audio" to true, "can_publish_video" to true, "mode" to n.mode,
            "focused_member_id" to n.focusedMemberId, "host_identity" to host?.uid, "host_display_name" to host?.displayName,
            "guests" to mediaGuests(n, now), "emergency_member_ids" to emergencyMemberIds(n),
        )
    }

    private fun mediaState(d: Device): JsonObject {
        val now = clock()
        val n = d.network
        val host = hostOf(n)
        n.calls.forEach { it.refresh(now) }
        val incoming = n.calls.firstOrNull { it.fromHost && it.guest == d && it.status == "pending" }
        val ownCall = n.calls.firstOrNull { !it.fromHost && it.guest == d && it.status == "pending" }
        val transmission = n.transmission?.takeIf { it.status == "active" && it.leaseUntilMs > now }
        val targeted = transmission != null && (d.role == "HOST" || d in transmission.targeted)
        return obj(
            "ok" to true, "role" to d.role, "member_id" to d.memberId, "public_id" to "pub-${d.id}",
            "camera_enabled" to d.camera.enabled(now), "microphone_enabled" to d.audio.enabled(now),
            "camera_intent" to d.camera.on, "audio_intent" to d.audio.on,
            "camera_off_remaining_seconds" to d.camera.remainingSeconds(now),
            "audio_off_remaining_seconds" to d.audio.remainingSeconds(now),
            "camera_disabled_until" to iso(d.camera.offUntilMs), "audio_disabled_until" to iso(d.audio.offUntilMs),
            "camera_off_preset_minutes" to d.camera.preset(now), "audio_off_preset_minutes" to d.audio.preset(now),
            "paused" to d.paused(now), "pause_remaining_seconds" to pauseRemaining(d, now),
            "host_paused" to (host?.paused(now) ?: false),
            "host_camera_enabled" to (host?.camera?.enabled(now) ?: true),
            "host_microphone_enabled" to (host?.audio?.enabled(now) ?: true),
            "host_video_incoming_enabled" to d.hostVideoIncoming, "host_audio_incoming_enabled" to d.hostAudioIncoming,
            "host_emergency_incoming_audio_override" to (targeted && d.role == "GUEST"),
            "guest_emergency_available" to (d.role == "GUEST"),
            "mode" to n.mode, "focused_member_id" to n.focusedMemberId, "is_grid" to (n.mode == "GRID"),
            "host_identity" to host?.uid, "host_display_name" to host?.displayName,
            "host_should_publish_video" to true,
            "emergency_video_override_active" to targeted,
            "emergency_member_ids" to emergencyMemberIds(n), "guests" to mediaGuests(n, now),
            "incoming_host_call" to incoming?.let { obj("id" to it.id, "from" to (host?.displayName ?: "Host"), "expires_at" to iso(it.expiresAtMs)) },
            "pending_call" to ownCall?.let { obj("id" to it.id, "expires_at" to iso(it.expiresAtMs)) },
            "outbound_call" to if (d.role == "HOST") outboundCall(n) else null,
            "pending_calls" to if (d.role == "HOST") pendingCalls(n) else emptyList<Any>(),
            "emergency_active" to n.emergencies.any { it.status != "resolved" && (d.role == "HOST" || it.guest == d) },
            "can_call_host" to (d.role == "GUEST" && host != null),
            "can_emergency_override" to (d.role == "HOST"),
            "host_emergency_transmission" to transmission?.takeIf { targeted }?.let { transmissionJson(it) },
            "sleep_schedule" to sleepSchedule(d, now),
            "generated_at_ms" to now, "kiosk_enabled" to d.kioskEnabled, "pending_commands" to pendingCommands(d),
        )
    }

    private fun pauseRemaining(d: Device, now: Long): Int? =
        d.pausedUntilMs?.takeIf { it > now }?.let { ((it - now + 999) / 1000).toInt() }

    private fun emergencyMemberIds(n: Network) = n.emergencies.filter { it.status != "resolved" }.map { it.guest.memberId }

    private fun outboundCall(n: Network) = n.calls.firstOrNull { it.fromHost && it.status == "pending" }?.let {
        obj("id" to it.id, "target_member_id" to it.guest.memberId, "target_member_name" to it.guest.displayName, "expires_at" to iso(it.expiresAtMs))
    }

    private fun pendingCalls(n: Network) = n.calls.filter { !it.fromHost && it.status == "pending" }.map {
        obj("id" to it.id, "member" to it.guest.displayName, "member_id" to it.guest.memberId, "expires_at" to iso(it.expiresAtMs))
    }

    private fun hostGuests(host: Device): JsonObject {
        val now = clock()
        val n = host.network
        n.calls.forEach { it.refresh(now) }
        return obj(
            "ok" to true, "mode" to n.mode, "focused_member_id" to n.focusedMemberId,
            "guests" to guestsOf(n).map {
                val sleep = sleepSchedule(it, now)
                obj(
                    "member_id" to it.memberId, "display_name" to it.displayName, "device_uid" to it.uid,
                    "public_id" to "pub-${it.id}", "identity" to it.uid, "is_online" to it.online(now),
                    "last_seen_age_seconds" to if (it.lastSeenMs == 0L) null else ((now - it.lastSeenMs) / 1000).toInt(),
                    "camera_enabled" to it.camera.enabled(now), "microphone_enabled" to it.audio.enabled(now),
                    "is_enabled" to true, "paused" to it.paused(now), "sleeping" to (sleep.bool("sleeping") == true),
                    "sleep_kind" to sleep.str("sleep_source"), "sleep_schedule" to sleep,
                )
            },
            "pending_calls" to pendingCalls(n), "outbound_call" to outboundCall(n),
            "host_emergency_transmission" to n.transmission?.let { transmissionJson(it) },
            "emergencies" to n.emergencies.filter { it.status != "resolved" }.map {
                obj("id" to it.id, "member" to it.guest.displayName, "member_id" to it.guest.memberId, "status" to it.status)
            },
            "emergency_member_ids" to emergencyMemberIds(n),
            "host_should_publish_video" to true, "generated_at_ms" to now,
        )
    }

    // ---- device settings ----

    private fun privacy(d: Device, p: Privacy, enabled: Boolean?, offMinutes: Int?): JsonObject {
        val now = clock()
        p.set(enabled, offMinutes, now)
        return obj("ok" to true, "camera_enabled" to d.camera.enabled(now), "microphone_enabled" to d.audio.enabled(now))
    }

    private fun sleepManual(d: Device, value: String?): JsonObject {
        if (value !in setOf("follow", "sleep", "wake")) throw Refusal(400, "invalid_request", "sleep_manual must be follow, sleep or wake.")
        d.sleepManual = value!!
        return obj("ok" to true)
    }

    private fun sleepSchedule(d: Device, now: Long): JsonObject {
        val s = d.sleepSchedule
        val enabled = s?.bool("enabled") == true
        val start = s?.str("start")
        val end = s?.str("end")
        val zone = s?.str("timezone") ?: "Europe/London"
        val inWindow = enabled && start != null && end != null && runCatching {
            val t = java.time.Instant.ofEpochMilli(now).atZone(java.time.ZoneId.of(zone)).toLocalTime()
            val a = java.time.LocalTime.parse(start)
            val b = java.time.LocalTime.parse(end)
            if (a <= b) t >= a && t < b else t >= a || t < b
        }.getOrDefault(false)
        val sleeping = when (d.sleepManual) {
            "sleep" -> true
            "wake" -> false
            else -> inWindow
        }
        return obj(
            "enabled" to enabled, "start" to start, "end" to end, "timezone" to zone,
            "source" to if (s != null) "device" else "none", "in_window" to inWindow, "forced" to false,
            "network_manual" to "follow", "device_manual" to d.sleepManual, "sleeping" to sleeping,
            "sleep_source" to when {
                d.sleepManual != "follow" -> "manual"
                inWindow -> "schedule"
                else -> "normal"
            },
        )
    }

    private fun adjustPause(d: Device, minutes: Int): JsonObject {
        val now = clock()
        val base = d.pausedUntilMs?.takeIf { it > now } ?: (now + PAUSE_MS)
        d.pausedUntilMs = (base + minutes * 60_000L).takeIf { it > now }
        return obj("ok" to true)
    }

    private fun checkPin(body: JsonObject, pin: String): JsonObject {
        if (pin.isEmpty() || body.str("pin") != pin) throw Refusal(403, "PIN_INCORRECT", "Incorrect PIN")
        return obj("ok" to true)
    }

    // ---- calls ----

    private fun callJson(c: Call, vararg extra: Pair<String, Any?>) = obj(
        "ok" to true, "call_id" to c.id, "status" to c.status, "expires_at" to iso(c.expiresAtMs),
        "direction" to if (c.fromHost) "host_to_guest" else "guest_to_host", *extra,
    )

    private fun findCall(n: Network, id: String, fromHost: Boolean): Call {
        val c = n.calls.firstOrNull { it.id == id && it.fromHost == fromHost } ?: throw Refusal(404, "unknown_call", "No such call.")
        c.refresh(clock())
        return c
    }

    private fun guestCall(g: Device): JsonObject {
        val n = g.network
        val now = clock()
        n.calls.forEach { it.refresh(now) }
        n.calls.firstOrNull { !it.fromHost && it.guest == g && it.status == "pending" }?.let { return callJson(it) }
        if (hostOf(n) == null) throw Refusal(409, "HOST_UNAVAILABLE", "No Host is set up for this network yet.")
        val c = Call(next("call"), fromHost = false, guest = g, expiresAtMs = now + CALL_MS)
        n.calls += c
        return callJson(c)
    }

    private fun guestCancel(g: Device, id: String): JsonObject {
        val c = findCall(g.network, id, fromHost = false)
        if (c.guest != g) throw Refusal(404, "unknown_call", "No such call.")
        if (c.status == "pending") c.status = "cancelled"
        return callJson(c, "cancelled" to (c.status == "cancelled"))
    }

    private fun guestAnswer(g: Device, id: String, status: String): JsonObject {
        val c = findCall(g.network, id, fromHost = true)
        if (c.guest != g) throw Refusal(404, "unknown_call", "No such call.")
        if (c.status != "pending") throw Refusal(409, "CALL_NOT_PENDING", "That call has ended.")
        c.status = status
        if (status == "answered") hostOf(g.network)?.let { queue(it, "CALL_ANSWERED_ACTIVATE_MEDIA", obj("call_id" to c.id)) }
        return callJson(c, "dismissed" to (status == "dismissed"))
    }

    private fun hostCall(h: Device): JsonObject {
        val n = h.network
        val now = clock()
        n.calls.forEach { it.refresh(now) }
        val online = guestsOf(n).filter { it.online(now) }
        val target = when {
            n.focusedMemberId != null -> guestsOf(n).firstOrNull { it.memberId == n.focusedMemberId }
                ?.takeIf { it.online(now) } ?: throw Refusal(409, "GUEST_UNAVAILABLE", "That Guest is not currently online.")
            online.isEmpty() -> throw Refusal(409, "NO_GUESTS_ONLINE", "No Guests are currently online.")
            online.size == 1 -> online[0]
            else -> throw Refusal(409, "GUEST_UNAVAILABLE", "Focus a Guest to call them.")
        }
        n.calls.filter { it.fromHost && it.status == "pending" }.forEach { it.status = "cancelled" }
        val c = Call(next("call"), fromHost = true, guest = target, expiresAtMs = now + CALL_MS)
        n.calls += c
        return callJson(c, "target_member_id" to target.memberId, "target_member_name" to target.displayName)
    }

    private fun hostCancel(h: Device, id: String): JsonObject {
        val c = findCall(h.network, id, fromHost = true)
        if (c.status == "pending") c.status = "cancelled"
        return callJson(c, "cancelled" to (c.status == "cancelled"))
    }

    private fun hostAnswer(h: Device, id: String, status: String): JsonObject {
        val c = findCall(h.network, id, fromHost = false)
        if (c.status != "pending") throw Refusal(409, "CALL_NOT_PENDING", "That call has ended.")
        c.status = status
        if (status == "answered") queue(c.guest, "CALL_ANSWERED_ACTIVATE_MEDIA", obj("call_id" to c.id))
        return callJson(c, "dismissed" to (status == "dismissed"))
    }

    // ---- focus, host ops ----

    private fun focus(h: Device, memberId: String): JsonObject {
        guestsOf(h.network).firstOrNull { it.memberId == memberId }
            ?: throw Refusal(400, "GUEST_UNAVAILABLE", "That Guest is not part of this network.")
        h.network.mode = "FOCUSED"
        h.network.focusedMemberId = memberId
        return obj("ok" to true)
    }

    private fun grid(h: Device): JsonObject {
        h.network.mode = "GRID"
        h.network.focusedMemberId = null
        return obj("ok" to true)
    }

    // ---- emergencies ----

    private fun guestEmergency(g: Device): JsonObject {
        val e = g.network.emergencies.firstOrNull { it.guest == g && it.status != "resolved" }
            ?: Emergency(next("em"), g).also { g.network.emergencies += it }
        return obj("ok" to true, "status" to e.status, "call_id" to e.id)
    }

    private fun emergencyStatus(h: Device, id: String, status: String): JsonObject {
        val e = h.network.emergencies.firstOrNull { it.id == id } ?: throw Refusal(404, "unknown_emergency", "No such emergency.")
        e.status = status
        return obj("ok" to true, "status" to e.status)
    }

    private fun transmissionJson(t: Transmission) = obj(
        "ok" to true, "id" to t.id, "status" to t.status, "scope" to t.scope, "target_member_id" to t.target?.memberId,
        "target_member_name" to t.target?.displayName, "started_at" to iso(t.startedAtMs), "lease_expires_at" to iso(t.leaseUntilMs),
        "targeted_count" to t.targeted.size,
    )

    private fun startTransmission(h: Device, scope: String): JsonObject {
        val n = h.network
        val now = clock()
        val target = if (scope == "FOCUSED") {
            guestsOf(n).firstOrNull { it.memberId == n.focusedMemberId } ?: throw Refusal(409, "GUEST_UNAVAILABLE", "No Guest is focused.")
        } else {
            null
        }
        val targeted = target?.let { listOf(it) } ?: guestsOf(n).filter { it.online(now) }
        if (targeted.isEmpty()) throw Refusal(409, "NO_GUESTS_ONLINE", "No Guests are currently online.")
        val t = Transmission(next("tx"), scope, target, now, now + LEASE_MS, targeted)
        n.transmission = t
        return transmissionJson(t)
    }

    private fun transmission(h: Device, id: String, stop: Boolean): JsonObject {
        val t = h.network.transmission?.takeIf { it.id == id } ?: throw Refusal(404, "unknown_transmission", "No such transmission.")
        val now = clock()
        if (t.status == "active" && t.leaseUntilMs <= now) t.status = "expired"
        if (stop) t.status = "stopped" else if (t.status == "active") t.leaseUntilMs = now + LEASE_MS
        return transmissionJson(t)
    }

    // ---- admin ----

    private fun adminCommand(body: JsonObject): JsonObject {
        val d = member(body.str("device_uid"))
        val type = body.str("command_type") ?: throw Refusal(400, "invalid_request", "command_type missing")
        queue(d, type.uppercase(), body["payload"] as? JsonObject)
        return obj("ok" to true, "command_id" to d.commands.last().id)
    }

    private fun adminRevoke(body: JsonObject): JsonObject {
        val d = member(body.str("device_uid"))
        d.revoked = if (body.bool("unenrol") == true) "unenrolled" else "access_denied"
        return obj("ok" to true, "revoked" to d.revoked)
    }

    private fun adminKiosk(body: JsonObject): JsonObject {
        val d = member(body.str("device_uid"))
        d.kioskEnabled = body.bool("enabled") ?: throw Refusal(400, "invalid_request", "enabled missing")
        return obj("ok" to true, "kiosk_enabled" to d.kioskEnabled)
    }

    private fun adminSleepSchedule(body: JsonObject): JsonObject {
        val d = member(body.str("device_uid"))
        d.sleepSchedule = obj(
            "enabled" to (body.bool("enabled") ?: true), "start" to body.str("start"), "end" to body.str("end"),
            "timezone" to (body.str("timezone") ?: "Europe/London"),
        )
        return obj("ok" to true, "sleep_schedule" to sleepSchedule(d, clock()))
    }

    /** [body] `offer` is an android update offer as the app reads it (policy, install_when_safe, release{...}). */
    private fun adminUpdateOffer(body: JsonObject): JsonObject {
        val offer = body["offer"] as? JsonObject ?: throw Refusal(400, "invalid_request", "offer missing")
        val targets = body.str("device_uid")?.let { listOf(member(it)) } ?: devices
        targets.forEach { it.updateOffer = offer }
        return obj("ok" to true, "devices" to targets.size)
    }

    private fun adminDevices() = obj(
        "ok" to true,
        "devices" to devices.map { d ->
            obj(
                "device_uid" to d.uid, "role" to d.role, "display_name" to d.displayName, "network" to d.network.name,
                "revoked" to d.revoked, "heartbeats" to d.heartbeats, "app_version" to d.appVersion,
                "last_seen_ms" to d.lastSeenMs, "events" to d.events,
                "commands" to d.commands.map {
                    obj("id" to it.id, "command_type" to it.type, "status" to it.status, "result" to it.result, "error_message" to it.errorMessage)
                },
            )
        },
    )

    companion object {
        const val PAUSE_MS = 600_000L
        const val CALL_MS = 45_000L
        const val LEASE_MS = 6_000L
    }
}
