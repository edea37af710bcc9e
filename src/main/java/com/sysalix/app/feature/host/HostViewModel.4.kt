package com.sysalix.app.feature.host

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.sysalix.app.data.api.ApiException
import com.sysalix.app.data.repository.SysaLixRepository
import com.sysalix.app.devicehealth.DeviceEventReporter
import com.sysalix.app.domain.model.OutboundHostCall
import com.sysalix.app.domain.model.SessionMode
import com.sysalix.app.media.audio.CallActionStatus
import com.sysalix.app.media.livekit.LiveKitSessionController
import com.sysalix.app.media.livekit.RemoteVideoSlot
import kotlinx.coroutines.flow.MutableStateFlow

class HostViewModel(application: Application) : AndroidViewModel(application) {
    private var layoutGeneration: Long = 0L
    private var pendingLayout: HostLayoutContinuity.Intent? = null
    private val repository: SysaLixRepository = app.repository
    private val liveKit: LiveKitSessionController = app.liveKitController
    private val eventReporter: DeviceEventReporter
    private val _ui = MutableStateFlow(HostUiState())
    fun focusGuest(memberId: String) {
        val guestId = memberId
        // Read before the UI switches to focus, so the timing and the event record whether this
        // Guest's video track already existed.
        val hadExistingVideo = videoForGuestByMemberId(guestId) != null
        val intent = HostLayoutContinuity.nextIntent(
            layoutGeneration,
            SessionMode.FOCUS,
            guestId,
        )
        // Bump the generation before the request is launched, so any older in-flight layout
        // request fails its generation check when it returns.
        layoutGeneration = intent.generation
        pendingLayout = intent
        liveKit.modeSwitchTiming().begin("grid_to_focus", guestId, hadExistingVideo)
        _ui.value = _ui.value.copy(
            mode = SessionMode.FOCUS,
            focusedMemberId = guestId,
        )
        liveKit.applyHostViewMode(isGrid = false, focusedMemberId = guestId)
        // The metadata comes from the timing begun above, so the report has to follow begin().
        eventReporter.report(
            code = "MODE_SWITCH_TO_FOCUS",
            summary = "Host Focus (optimistic)",
            category = "media",
            severity = "INFO",
            metadata = liveKit.modeSwitchTiming().latestOrNull()?.toMetadata().orEmpty() +
                mapOf("existing_track" to hadExistingVideo.toString()),
        )
        launchGuarded {
            val response = runCatching { repository.hostFocus(guestId) }
            // Ignore the result if a newer layout change has started meanwhile.
            if (!HostLayoutContinuity.isCurrentGeneration(intent.generation, layoutGeneration)) return@launchGuarded
            // API completion is timed only for a successful response that still belongs to the
            // latest layout change.
            if (response.isSuccess) {
                liveKit.modeSwitchTiming().markApiComplete()
            }
            response.onFailure { error ->
                val code = (error as? ApiException)?.httpCode
                // Only errors selected by shouldRevertOptimisticOnError roll the optimistic focus
                // back to the grid. Any other error keeps the focused view and only shows the
                // error.
                if (HostLayoutContinuity.shouldRevertOptimisticOnError(code)) {
                    pendingLayout = null
                    _ui.value = _ui.value.copy(
                        mode = SessionMode.GRID,
                        focusedMemberId = null,
                    )
                    liveKit.applyHostViewMode(isGrid = true, focusedMemberId = null)
                    showError(error)
                } else {
                    showError(error)
                }
            }
        }
    }

    fun returnToGrid() {
        // Switching back to the grid only applies with more than one Guest.
        if (_ui.value.guests.size <= 1) return

        val intent = HostLayoutContinuity.nextIntent(
            layoutGeneration,
            SessionMode.GRID,
            focusedMemberId = null,
        )
        layoutGeneration = intent.generation
        pendingLayout = intent
        liveKit.modeSwitchTiming().begin("focus_to_grid", previousFocusedId = null, hadExistingVideo = true)
        _ui.value = _ui.value.copy(
            mode = SessionMode.GRID,
            focusedMemberId = null,
            outboundCall = null,
        )
        liveKit.applyHostViewMode(isGrid = true, focusedMemberId = null)
        eventReporter.report(
            code = "MODE_SWITCH_TO_GRID",
            summary = "Host Grid (optimistic)",
            category = "media",
            severity = "INFO",
            metadata = liveKit.modeSwitchTiming().latestOrNull()?.toMetadata().orEmpty(),
        )
        launchGuarded {
            val response = runCatching { repository.hostGrid() }
            // Ignore the result if a newer layout change has started meanwhile.
            if (!HostLayoutContinuity.isCurrentGeneration(intent.generation, layoutGeneration)) return@launchGuarded
            if (response.isSuccess) {
                liveKit.modeSwitchTiming().markApiComplete()
            }
            response.onFailure { error ->
                val code = (error as? ApiException)?.httpCode
                if (HostLayoutContinuity.shouldRevertOptimisticOnError(code)) {
                    pendingLayout = null
                    showError(error)
                } else {
                    showError(error)
                }
            }
        }
    }

    fun callFocusedGuest() {
        val state = _ui.value
        // The call action toggles: if an outbound call is already active, tapping it cancels that
        // call instead of creating a new one.
        if (state.outboundCall != null) {
            stopOutboundCall()
            return
        }
        val target = state.focusedMemberId
        // A missing focus is rejected only when more than one Guest could be meant. With one Guest
        // or none, the call goes ahead.
        if (target == null && state.guests.size > 1) {
            _ui.value = state.copy(error = "Focus a Guest to call")
            return
        }
        launchCallGuarded(action = "create") {
            val response = repository.hostCallGuest()
            // Without a call id, no outbound call is recorded and the UI is left unchanged.
            val id = response.callId ?: return@launchCallGuarded
            Log.i(
                "SysaLixCall",
                "call=$id action=create status=${response.status}",
            )
            _ui.value = _ui.value.copy(
                outboundCall = OutboundHostCall(
                    id = id,
                    targetMemberId = response.targetMemberId,
                    targetMemberName = response.targetMemberName,
                    expiresAt = response.expiresAt,
                ),
                error = "Calling…",
            )
        }
    }

    fun stopOutboundCall() {
        val callId = _ui.value.outboundCall?.id ?: return
        launchCallGuarded(action = "cancel", callId = callId) {
            val response = repository.hostCancelCall(callId)
            Log.i(
                "SysaLixCall",
                "call=$callId action=cancel status=${response.status}",
            )
            // The call is cleared only when the status is terminal or the server reports it
            // cancelled. Otherwise it stays, so the next call tap tries to cancel again.
            if (CallActionStatus.isTerminal(response.status) || response.cancelled == true) {
                _ui.value = _ui.value.copy(
                    outboundCall = null,
                    error = null,
                )
            }
        }
    }

    private fun videoForGuestByMemberId(memberId: String): RemoteVideoSlot? =
        _ui.value.media.guestVideos.find { it.memberId == memberId }
}
