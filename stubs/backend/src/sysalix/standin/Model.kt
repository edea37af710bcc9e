// Stand-in for the SysaLix backend (not the real server): the in-memory networks, devices, calls and emergencies.
package sysalix.standin

import kotlinx.serialization.json.JsonObject

/** A setup code given at start: redeemed once for a device of [role] ("HOST"/"GUEST") in [network]. */
data class SetupCodeSpec(val code: String, val role: String, val displayName: String, val network: String)

class Network(val id: String, val name: String) {
    val slug: String = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
    val publicId: String = "net-$id"
    var mode: String = "GRID"
    var focusedMemberId: String? = null
    val calls = mutableListOf<Call>()
    val emergencies = mutableListOf<Emergency>()
    var transmission: Transmission? = null
}

class Device(
    val id: String,
    val uid: String,
    val credential: String,
    val role: String,
    val displayName: String,
    val network: Network,
    val memberId: String,
) {
    /** null while allowed; else the refusal code: "access_denied" (disabled) or "unenrolled". */
    var revoked: String? = null
    var lastSeenMs: Long = 0L
    var appVersion: String? = null
    var heartbeats: Int = 0
    var lastHealth: JsonObject? = null
    val camera = Privacy()
    val audio = Privacy()
    var pausedUntilMs: Long? = null
    var hostVideoIncoming: Boolean = true
    var hostAudioIncoming: Boolean = true
    var sleepManual: String = "follow"
    /** Kiosk mode as the control panel sets it: off until an administrator switches it on. */
    var kioskEnabled: Boolean = false
    var sleepSchedule: JsonObject? = null
    var updateOffer: JsonObject? = null
    val commands = mutableListOf<Command>()
    val events = mutableListOf<JsonObject>()

    fun online(now: Long): Boolean = now - lastSeenMs < ONLINE_WINDOW_MS
    fun paused(now: Long): Boolean = (pausedUntilMs ?: 0L) > now

    companion object {
        const val ONLINE_WINDOW_MS = 60_000L
    }
}

/** Camera or microphone: on, off, or off until a time (then on again). */
class Privacy {
    var on: Boolean = true
    var offUntilMs: Long? = null
    /** The timed-off choice (5/10/30 minutes) while it runs. */
    var presetMinutes: Int? = null

    fun set(enabled: Boolean?, offMinutes: Int?, now: Long) {
        when {
            enabled == true -> { on = true; offUntilMs = null; presetMinutes = null }
            offMinutes != null && offMinutes > 0 -> { on = false; offUntilMs = now + offMinutes * 60_000L; presetMinutes = offMinutes }
            enabled == false -> { on = false; offUntilMs = null; presetMinutes = null }
        }
    }

    fun enabled(now: Long): Boolean = on || (offUntilMs?.let { now >= it } ?: false)
    fun preset(now: Long): Int? = presetMinutes?.takeIf { remainingSeconds(now) != null }
    fun remainingSeconds(now: Long): Int? = offUntilMs?.takeIf { !on && it > now }?.let { ((it - now + 999) / 1000).toInt() }
}

/** A call between a guest and the host; [fromHost] tells the direction. Status: pending, answered, dismissed, cancelled, expired. */
class Call(val id: String, val fromHost: Boolean, val guest: Device, val expiresAtMs: Long) {
    var status: String = "pending"
    fun refresh(now: Long) {
        if (status == "pending" && now >= expiresAtMs) status = "expired"
    }
}

/** Status: active, acknowledged, resolved. */
class Emergency(val id: String, val guest: Device) {
    var status: String = "active"
}

class Transmission(val id: String, val scope: String, val target: Device?, val startedAtMs: Long, var leaseUntilMs: Long, val targeted: List<Device>) {
    var status: String = "active"
}

class Command(val id: String, val type: String, val payload: JsonObject?, val createdAtMs: Long) {
    /** PENDING until acknowledged, then ACKED, then COMPLETED or FAILED. */
    var status: String = "PENDING"
    var result: Map<String, String>? = null
    var errorMessage: String? = null
}
