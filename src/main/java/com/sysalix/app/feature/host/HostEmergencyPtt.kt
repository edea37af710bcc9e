package com.sysalix.app.feature.host

import com.sysalix.app.data.api.ApiException
import com.sysalix.app.domain.model.HostEmergencyTransmission
import com.sysalix.app.media.livekit.ConnectionPhase
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** Pure model for the Emergency hold-to-talk gesture. */
object HostEmergencyPtt {
    /**
     * Idle goes to Starting on press, and Starting goes to Active when the lease starts. Any busy
     * phase goes to Stopping, then back to Idle.
     */
    enum class Phase { Idle, Starting, Active, Stopping }

    enum class FailureCategory {
        NotReady, MicUnavailable, NoTarget, ServerUnavailable, Cancelled,
        AccessRevoked, Internal,
    }

    /** Emergency gesture state. */
    data class Session(
        val generation: Long,
        val phase: Phase,
        val scope: String? = null,
        val transmissionId: String? = null,
    ) {
        val isLive: Boolean get() = phase == Phase.Active
        val isBusy: Boolean get() = phase != Phase.Idle
    }

    /** Media is ready once the connection is up and the room reports ready. */
    fun isMediaReady(phase: ConnectionPhase, roomReady: Boolean): Boolean =
        phase == ConnectionPhase.Connected && roomReady

    /** Starts a new press unless one is already starting or active. */
    fun beginPress(current: Session, nextGeneration: Long, scope: String): Session? =
        if (current.phase != Phase.Starting && current.phase != Phase.Active) {
            // Allowed from Idle or Stopping, so a press during a pending stop opens a new
            // generation, and finishStop for the older generation then leaves it untouched.
            Session(nextGeneration, Phase.Starting, scope)
        } else {
            null
        }

    /** Moves a busy gesture to stopping; idle or already stopping sessions are left as they are. */
    fun beginStop(current: Session): Session =
        if (current.phase != Phase.Idle && current.phase != Phase.Stopping) current.copy(phase = Phase.Stopping)
        else current

    /** A dead press must reset locally rather than leave Emergency wedged busy. */
    fun failToIdle(current: Session, generation: Long): Session =
        if (current.generation != generation) current else Session(generation, Phase.Idle)

    /** Keeps the transmission only while the gesture is held. */
    fun afterGesture(
        held: Boolean,
        transmission: HostEmergencyTransmission?,
    ): HostEmergencyTransmission? = if (!held) null else transmission

    /** Old/skipped lease-started responses can never overwrite a current stop. */
    fun activateIfCurrent(
        current: Session,
        generation: Long,
        fingerDown: Boolean,
        transmission: HostEmergencyTransmission,
    ): Session? = when {
        // Rejects a different generation, a released finger, or a session already past Starting.
        // shouldDiscardLateStart uses the same three conditions, so a null here pairs with
        // releasing the lease.
        current.generation != generation -> null
        !fingerDown -> null
        current.phase != Phase.Starting -> null
        else -> current.copy(
            phase = Phase.Active, scope = transmission.scope, transmissionId = transmission.id,
        )
    }

    /** Returns true when a late lease-started response must be released immediately. */
    fun shouldDiscardLateStart(current: Session, generation: Long, fingerDown: Boolean): Boolean =
        current.generation != generation || !fingerDown || current.phase != Phase.Starting

    /** Refresh only a held, still-active Emergency lease. */
    fun shouldRefreshLease(
        held: Boolean,
        transmission: HostEmergencyTransmission?,
        phase: Phase = Phase.Active,
    ): Boolean = held && phase == Phase.Active && transmission?.isActive == true

    /**
     * Transmission to stop when the owner is cleared: none while idle and not held,
     * otherwise the live id, falling back to the session's own.
     */
    fun transmissionToStopOnOwnerCleared(
        current: Session,
        fingerDown: Boolean,
        liveTransmissionId: String?,
    ): String? {
        // A finger still down counts even while Idle, so an id is returned there too.
        if (current.phase == Phase.Idle && !fingerDown) return null
        // The live id takes precedence over the session's own.
        return liveTransmissionId ?: current.transmissionId
    }

    /** A requested stop applies only to the generation that accepted it. */
    fun shouldApplyStop(current: Session, stopGeneration: Long): Boolean =
        current.generation == stopGeneration

    /** Release whatever gesture was just requested to stop, but never a newer press. */
    fun finishStop(current: Session, stopGeneration: Long): Session =
        if (current.generation != stopGeneration) current
        else Session(stopGeneration, Phase.Idle)

    /** Interval between lease refreshes while the gesture is held. */
    const val LEASE_REFRESH_MS: Long = 1_750

    /** Emergency scope for the current view mode. */
    fun resolveScope(focusedMode: Boolean): String =
        if (focusedMode) "FOCUSED" else "GRID"

    /**
     * Matches FOCUSED ignoring case; a null or blank name falls back to "Focused Guest".
     */
    fun scopeLabel(scope: String, targetMemberName: String?): String =
        if (scope.equals("FOCUSED", true)) targetMemberName?.takeIf { it.isNotBlank() } ?: "Focused Guest"
        else "All Guests"

    /** Banner shown while an Emergency transmission is live. */
    fun liveBanner(transmission: HostEmergencyTransmission): String {
        // The count is shown only for grid scope with a count above 0; a null or 0 count uses the
        // scope label.
        val count = transmission.targetedCount
        return if (transmission.isGridScope && count != null && count > 0) {
            "LIVE — Emergency · $count Guests"
        } else {
            "LIVE — Emergency · ${scopeLabel(transmission.scope, transmission.targetMemberName)}"
        }
    }

    /** Banner copy for each failure category. */
    fun failureBanner(category: FailureCategory): String = when (category) {
        FailureCategory.NotReady -> "Reconnecting…"
        FailureCategory.MicUnavailable -> "Emergency unavailable — microphone required"
        FailureCategory.NoTarget -> "No Guests are currently online."
        FailureCategory.ServerUnavailable -> "Could not reach the server. Please try again."
        FailureCategory.Cancelled -> "" // silent — no banner
        FailureCategory.AccessRevoked -> "Access withdrawn"
        FailureCategory.Internal -> "Couldn't start Emergency. Please try again."
    }

    /** Map a start-lease failure to its category. */
    fun classifyStartFailure(error: Throwable): FailureCategory {
        // Both the message and the code are upper-cased, so matching ignores case; a null message
        // matches no text check.
        val message = (error.message ?: "").uppercase()
        val code = (error as? ApiException)?.errorCode?.uppercase()
        return when {
            // Codes and message text are checked before the exception type, so a NoTarget match
            // wins over the network classification.
            code == "NO_GUESTS_ONLINE" || "NO_GUESTS" in message -> FailureCategory.NoTarget
            code == "GUEST_UNAVAILABLE" -> FailureCategory.NoTarget
            // UnknownHostException and SocketTimeoutException are IOException subtypes, so any
            // IOException maps to ServerUnavailable.
            error is UnknownHostException ||
                error is SocketTimeoutException ||
                error is IOException -> FailureCategory.ServerUnavailable
            else -> FailureCategory.Internal
        }
    }
}
